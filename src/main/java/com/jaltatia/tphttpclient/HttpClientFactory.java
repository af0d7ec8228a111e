/*
 * Builds one shared HTTP client whose https scheme uses PinnedSocketFactory over a BKS trust
 * store. The store password arrives as hex ciphertext and is decrypted with EncryptAES. Timeouts
 * and HTTP/1.1 parameters go on a thread-safe connection manager that registers https on 443 and
 * plain http on 80. Failures are rethrown unchecked through sneakyThrow.
 */
package com.jaltatia.tphttpclient;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {
  
  private static DefaultHttpClient client = null;
  
  /**
   * Lazily creates a process-wide singleton under the class lock. Only the first successful call
   * uses its stream and password; later calls return the cached client and ignore their arguments.
   * After a failure the field stays null, so the next call tries again.
   */
  public synchronized static DefaultHttpClient getClient(InputStream stream, String password) {
    if (client == null) {
      EncryptAES aes = new EncryptAES();
      aes.init();
      // The password is replaced by its decrypted form before the key store is loaded.
      password = aes.decrypt(password);
      KeyStore localTrustStore;
      try {
        localTrustStore = KeyStore.getInstance("BKS");
        localTrustStore.load(stream, password.toCharArray());
        SSLSocketFactory sslSocketFactory = new PinnedSocketFactory(localTrustStore);
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, true);
        // Sets the wait for a pooled connection to 5000 ms; the next two lines set a 5 s connect
        // timeout and a 4 s read timeout.
        ConnManagerParams.setTimeout(params, 5000L);
        HttpConnectionParams.setConnectionTimeout(params, 5000);//连接超时
        HttpConnectionParams.setSoTimeout(params, 4000);//响应超时
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("https", sslSocketFactory, 443));
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        client = new DefaultHttpClient(conMgr, params);
        client.getParams().setParameter("http.connection.timeout", 5000);//连接超时
        
        // This changes the hostname verifier process-wide for every HttpsURLConnection, not only
        // for this client.
        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
      }
      catch (Exception e) {
        // Pass checked exceptions on unchanged without declaring them
        throw HttpClientFactory.<RuntimeException>sneakyThrow(e);
      }
    }
    return client;
  }
  
  /**
   * The cast to T is unchecked, so the original checked exception is thrown as it is. The
   * RuntimeException return type only lets callers write "throw" for flow analysis; the method
   * never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
