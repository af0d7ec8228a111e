/*
 * Pins TLS trust to the certificate stored under the "mykey" alias of a given key store. The
 * constructor re-parses that certificate as X.509, checks its validity dates, and initialises a
 * TLS context with a trust manager that walks each server chain until some certificate verifies
 * against the pinned public key. Sockets are then created from that context rather than from the
 * superclass. Layered sockets get their host name set and are passed to the configured hostname
 * verifier before they are returned.
 */
package com.jaltatia.tphttpclient;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PinnedSocketFactory extends SSLSocketFactory {
  private final String tag = "SecureSSLSocketFactory";
  private final X509Certificate[] certificates;
  /**
   * This context is initialised only at the end of the constructor, so sockets can be created only
   * after construction has finished.
   */
  SSLContext sslContext = SSLContext.getInstance("TLS");
  
  public PinnedSocketFactory(KeyStore trustStore) throws
      IOException,
      KeyManagementException,
      KeyStoreException,
      NoSuchAlgorithmException,
      UnrecoverableKeyException,
      CertificateException {
    super(trustStore);
    final Certificate caCert = trustStore.getCertificate("mykey");
    ByteArrayInputStream bais = new ByteArrayInputStream(caCert.getEncoded());
    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bais);
    bais.close();
    if (cert != null) {
      // Throws if the pinned certificate is expired or not yet valid, which stops the factory from
      // being built.
      cert.checkValidity();
      certificates = new X509Certificate[] { cert };
    }
    else {
      throw new CertificateException("Embedded SSL certificate has expired.");
    }
    TrustManager tm = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      }
      
      @Override
      public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
        GeneralSecurityException error = null;
        if (chain != null && chain.length != 0) {
          if (authType != null && authType.length() != 0) {
            X509Certificate issued = null;
            for (X509Certificate cert: chain) {
              cert.checkValidity();
              if (issued != null) {
                // Each further certificate must be the issuer of the one before it
                if (cert.getBasicConstraints() < 0
                    || !cert.getSubjectX500Principal().equals(issued.getIssuerX500Principal())) {
                  error = new CertificateException("Certificate chain is invalid.");
                  break;
                }
                try {
                  issued.verify(cert.getPublicKey());
                }
                catch (GeneralSecurityException e) {
                  error = e;
                  break;
                }
              }
              issued = cert;
              try {
                cert.verify(caCert.getPublicKey());
                // Clearing the error here lets an earlier link that failed against the pinned key
                // count as accepted.
                error = null;
                break;
              }
              catch (InvalidKeyException e) {
                error = e;
              }
              catch (NoSuchAlgorithmException e) {
                error = e;
              }
              catch (NoSuchProviderException e) {
                error = e;
              }
              catch (SignatureException e) {
                error = e;
              }
            }
          }
          else {
            error = new CertificateException("Authentication type is invalid.");
          }
        }
        else {
          error = new CertificateException("Certificate chain is invalid.");
        }
        // Only the last recorded error is logged, wrapped and thrown. This happens when no
        // certificate in the chain verified against the pinned key.
        if (error != null) {
          Log.e(tag, "Certificate error", error);
          throw new CertificateException(error);
        }
      }
      
      @Override
      public X509Certificate[] getAcceptedIssuers() {
        // Advertises only the pinned certificate as an accepted issuer.
        return certificates;
      }
    };
    
    sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());
  }
  
  /**
   * Uses reflection to write the host name into the socket's InetAddress. Any failure, such as the
   * field being absent on this runtime, is silently ignored.
   */
  private void setHostName(Socket socket, String hostName) {
    // Set hostname using reflection
    try {
      Field f = InetAddress.class.getDeclaredField("hostName");
      f.setAccessible(true);
      f.set(socket.getInetAddress(), hostName);
    }
    catch (Exception e) {
    }
  }
  
  @Override
  public Socket createSocket() throws IOException {
    return sslContext.getSocketFactory().createSocket();
  }
  
  @Override
  public Socket createSocket(
      Socket socket,
      String host,
      int port,
      boolean autoClose) throws IOException {
    setHostName(socket, host);
    // Wraps the already connected socket in TLS from the pinned context. The verifier then checks
    // the host, and it throws if the name does not match.
    Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
    return sslSocket;
  }
}
