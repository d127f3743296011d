package com.server.auditor.ssh.client.crypto;

import javax.crypto.SecretKey;

/**
 * Keeps the keys that unlock the synced data: the device-local key and the encryption and HMAC
 * keys derived from the account password.
 */
public interface CryptoKeyProvider {

    enum KeyType {
        LOCAL,
        ENCRIPTION,
        HMAC
    }

    /**
     * Persists a key of the given type, so it is there again after a restart.
     */
    void saveKey(KeyType keyType, SecretKey key);

    /**
     * True once both the encryption and the HMAC key are available.
     */
    boolean isReady();
}
