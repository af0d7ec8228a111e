/*
 * Decrypts hex-encoded AES/CBC/PKCS5 ciphertext into a String. The key and IV bytes come from the
 * native methods of the library loaded in the static block. init builds the key spec, IV spec and
 * cipher from them, and decryptHex reinitialises that cipher for each call. init must therefore
 * run before decrypt or decryptHex.
 */
package com.jaltatia.tphttpclient;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptAES {
  
  public native byte[] getKeyValue();
  
  public native byte[] getIv();
  
  static {
    System.loadLibrary("tp_cloud_aes");
  }
  
  private SecretKey secretKey;
  private byte[] keyValue;
  private byte[] iv;
  private Cipher cipher;
  private AlgorithmParameterSpec ivSpec;
  
  public EncryptAES() {
  }
  
  public String decryptHex(String content) {
    // The cipher is reinitialised on every call, so each decryption starts from the same IV. On
    // padding, key, parameter or block-size errors, the method returns an empty string instead of
    // throwing.
    try {
      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
      return new String(cipher.doFinal(hexToBytes(content)));
    }
    catch (BadPaddingException e) {
      e.printStackTrace();
    }
    catch (InvalidKeyException e) {
      e.printStackTrace();
    }
    catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    }
    catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    }
    return "";
  }
  
  /**
   * If either native value is null, or the algorithm or padding is unavailable, the cipher, key
   * and IV spec stay null.
   */
  public void init() {
    keyValue = getKeyValue();
    iv = getIv();
    if (keyValue != null && iv != null) {
      try {
        KeyGenerator.getInstance("AES");
        secretKey = new SecretKeySpec(keyValue, "AES");
        ivSpec = new IvParameterSpec(iv);
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      }
      catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
      catch (NoSuchPaddingException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Reads two hex digits per byte, as high nibble times 16 plus low nibble. For example, "1f"
   * gives 1*16+15 = 31. With an odd length the last digit is dropped, an empty string gives null,
   * and a non-hex digit throws NumberFormatException.
   */
  public byte[] hexToBytes(String hexString) {
    byte[] bytes = null;
    if (hexString.length() < 1) {
      return null;
    }
    else {
      bytes = new byte[hexString.length() / 2];
      for (int i = 0; i < hexString.length() / 2; i++) {
        bytes[i] = (byte) (Integer.parseInt(hexString.substring(i * 2, i * 2 + 1), 16) * 16 + Integer.parseInt(
            hexString.substring(i * 2 + 1, i * 2 + 2), 16));
      }
      return bytes;
    }
  }
  
  public String decrypt(String password) {
    return decryptHex(password);
  }
}
