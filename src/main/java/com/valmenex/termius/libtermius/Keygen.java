/*
 * Static entry points into native code for creating, converting, inspecting and validating SSH
 * keys. A new key is described through IKeygenOptions, whose constants are plain ints returned by
 * its getters. Generation and conversion return SshKey or SshCertificateInfo objects; the check
 * and validate methods return booleans. Keygen has no static block that loads the native library,
 * so that library must already be loaded, for example by EventLoop's class initialisation.
 */
package com.valmenex.termius.libtermius;

public class Keygen {
  public interface IKeygenOptions {
    /**
     * These key type codes differ from SshKey's: RSA is 1 here but 0 there.
     */
    public static final int KEY_TYPE_NONE = 0;
    public static final int KEY_TYPE_RSA = 1;
    public static final int KEY_TYPE_DSA = 2;
    public static final int KEY_TYPE_EC = 3;
    public static final int KEY_TYPE_ED = 4;

    /**
     * Encoding codes name a cipher: none, the two DES variants, or AES with 128, 192 or 256-bit
     * keys.
     */
    public static final int KEY_ENCODING_NONE = 0;
    public static final int KEY_ENCODING_DES = 1;
    public static final int KEY_ENCODING_DES3 = 2;
    public static final int KEY_ENCODING_AES128 = 3;
    public static final int KEY_ENCODING_AES192 = 4;
    public static final int KEY_ENCODING_AES256 = 5;

    int getKeyType();
    int getBits();
    int getRounds();
    int getEncoding();
    String getCurve();
    String getPassword();
    String getComment();
    boolean getIncludePublicKey();
  }

  public static native String generatePublicFromPrivate(String privateKey, String passphrase);
  public static native SshCertificateInfo generateSshCertificateInfo(String publicKey, String privateKey);
  public static native SshKey generateSshKey(IKeygenOptions options);
  public static native SshKey generateSshKeyFromPuttyKey(String puttyKey, String passphrase, boolean includePrivate);
  /**
   * Takes the existing key text and old passphrase, plus options describing the key to produce.
   */
  public static native SshKey resetPrivateKeyPassword(String key, String oldPassphrase, IKeygenOptions keygenOptions);
  public static native boolean validatePrivateKeyFormat(String privateKey);
  public static native boolean validatePublicKeyFormat(String publicKey);
  public static native boolean checkPrivateKeyEncrypted(String privateKey);
  public static native boolean checkPrivateKeyEncryptedWithPassword(String privateKey, String passphrase);
  public static native boolean checkPuttyKeyIsEncrypted(String puttyKey);
  public static native boolean checkPublicKeyIsCertificate(String publicKey);
  public static native boolean checkPrivateKeyIsPuttyKey(String privateKey);
  public static native String getPublicKeyFingerprint(String publicKey);
}
