package com.server.auditor.ssh.client.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives the account's encryption and HMAC keys from the password and the salts of the API key,
 * with PBKDF2 (HMAC-SHA1, 10000 rounds, 256 bits).
 */
public final class Pbkdf2KeyDeriver {

    private static final int ITERATIONS = 10000;
    private static final int KEY_LENGTH_BITS = 256;

    public SecretKey deriveKey(String password, String base64Salt) {
        return new SecretKeySpec(derive(password, base64Salt), "AES");
    }

    public SecretKey deriveHmacKey(String password, String base64HmacSalt) {
        return new SecretKeySpec(derive(password, base64HmacSalt), "HmacSHA256");
    }

    private byte[] derive(String password, String base64Salt) {
        byte[] salt = Base64.decode(base64Salt, Base64.DEFAULT);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Key derivation failed", e);
        } finally {
            spec.clearPassword();
        }
    }
}
