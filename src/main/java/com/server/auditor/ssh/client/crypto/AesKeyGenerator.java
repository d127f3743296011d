/*
 * Makes 256-bit AES keys from 32 SecureRandom bytes, or wraps given bytes as an AES key, and
 * pushes each generated key to an optional listener.
 */
package com.server.auditor.ssh.client.crypto;

import com.server.auditor.ssh.client.crypto.api.SecretKeyConsumer;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyGenerator {
    private SecretKeyConsumer listener;

    public SecretKey generateKey() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bArr = new byte[32];
        secureRandom.nextBytes(bArr);
        SecretKeySpec secretKeySpec = new SecretKeySpec(bArr, "AES");
        SecretKeyConsumer secretKeyConsumer = this.listener;
        if (secretKeyConsumer != null) {
            secretKeyConsumer.accept(secretKeySpec);
        }
        return secretKeySpec;
    }

    /**
     * Works like generateKey but returns nothing, so when no listener is set the new key is simply
     * dropped.
     */
    public void regenerateKey() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bArr = new byte[32];
        secureRandom.nextBytes(bArr);
        SecretKeySpec secretKeySpec = new SecretKeySpec(bArr, "AES");
        SecretKeyConsumer secretKeyConsumer = this.listener;
        if (secretKeyConsumer != null) {
            secretKeyConsumer.accept(secretKeySpec);
        }
    }

    public SecretKey keyFromBytes(byte[] bArr) {
        // An empty array yields null without reaching SecretKeySpec, and any exception from the
        // constructor also leaves null.
        if (bArr.length == 0) {
            return null;
        }
        SecretKeySpec secretKeySpec = null;
        try {
            secretKeySpec = new SecretKeySpec(bArr, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secretKeySpec;
    }

    /**
     * Pass null to stop notifications; both generate methods read the listener on each call.
     */
    public void setListener(SecretKeyConsumer secretKeyConsumer) {
        this.listener = secretKeyConsumer;
    }
}
