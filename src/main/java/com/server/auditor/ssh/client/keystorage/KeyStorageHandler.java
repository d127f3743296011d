/*
 * Key consumer that routes a received key by its type. It first passes the key to the storage
 * handler for that type, then saves it through the key provider, then notifies an optional
 * listener.
 */
package com.server.auditor.ssh.client.keystorage;

import com.server.auditor.ssh.client.crypto.CryptoKeyProvider;
import com.server.auditor.ssh.client.crypto.api.KeyStoredListener;
import com.server.auditor.ssh.client.crypto.api.SecretKeyConsumer;

import java.util.EnumMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class KeyStorageHandler implements SecretKeyConsumer {
    private KeyStoredListener listener;
    private CryptoKeyProvider keyStorage;
    // Per key type, passes the key on to the matching app settings slot
    private static final Map<CryptoKeyProvider.KeyType, SecretKeyConsumer> handlers;

    /**
     * Public and mutable: the constructor overwrites this default, and any later change redirects
     * where accept sends keys.
     */
    public CryptoKeyProvider.KeyType keyType = CryptoKeyProvider.KeyType.ENCRIPTION;

    static {
        // Filled once at class load with LOCAL, ENCRIPTION and HMAC. A key type without an entry
        // makes accept throw NullPointerException.
        handlers = new EnumMap<>(CryptoKeyProvider.KeyType.class);
        handlers.put(CryptoKeyProvider.KeyType.LOCAL, new LocalKeyHandler());
        handlers.put(CryptoKeyProvider.KeyType.ENCRIPTION, new EncryptionKeyHandler());
        handlers.put(CryptoKeyProvider.KeyType.HMAC, new HmacKeyHandler());
    }

    public KeyStorageHandler(CryptoKeyProvider.KeyType keyType, CryptoKeyProvider keyStorage, KeyStoredListener listener) {
        if(keyType == null || keyStorage == null) {
            throw new IllegalArgumentException("key type and key storage must be not null");
        }
        this.keyType = keyType;
        this.listener = listener;
        this.keyStorage = keyStorage;
    }

    @Override
    public void accept(SecretKey key) {
        handlers.get(keyType).accept(key);
        keyStorage.saveKey(keyType, key);
        // The listener runs only after both earlier steps returned without throwing.
        if(listener != null) {
            listener.onKeyStored();
        }
    }

}
