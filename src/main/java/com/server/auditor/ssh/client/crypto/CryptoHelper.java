package com.server.auditor.ssh.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for secrets that are stored or sent only in hashed form: passwords and pin codes as
 * SHA-256, lock patterns as SHA-1, both written as upper-case hex.
 */
public final class CryptoHelper {

    private CryptoHelper() {
    }

    public static String hashSecret(String secret) {
        return bytesToHex(digest(secret.getBytes(StandardCharsets.UTF_8)));
    }

    public static String hashPattern(String pattern) {
        return bytesToHex(digest("SHA-1", pattern.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The SHA-256 digest of the bytes.
     */
    public static byte[] digest(byte[] data) {
        return digest("SHA-256", data);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] digits = "0123456789ABCDEF".toCharArray();
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = digits[(bytes[i] >> 4) & 0xF];
            hex[i * 2 + 1] = digits[bytes[i] & 0xF];
        }
        return new String(hex);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }
}
