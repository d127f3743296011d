package com.valmenex.termius.libtermius.crypto;

/**
 * Key generation of the native crypto library (loaded by Crypto), and the version of a
 * ciphertext, which is its first byte.
 */
public final class Utils {
    private Utils() {
    }

    public static int getVersionFromCiphertext(byte[] ciphertext) {
        // The byte is signed, so a first byte of 0x80 or more gives a negative version. Null or
        // empty gives 0.
        return ciphertext == null || ciphertext.length == 0 ? 0 : ciphertext[0];
    }

    public static native KeyPair generateKeyPair();

    public static native byte[] generateEncryptionKey();
}
