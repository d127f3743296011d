/*
 * Stores byte values in app preferences as NO_WRAP Base64 strings under hashed keys, with no
 * keystore involvement, so initialize has nothing to set up. SecureStorageFactory falls back to it
 * when no keystore is given, the recorded level is 0, or building or initializing other storage
 * fails.
 */
package com.server.auditor.ssh.client.crypto.keystore;

import android.util.Base64;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.crypto.CryptoHelper;

public final class PlainSecureStorage extends SecureStorage {
    private final AppPreferences repository;

    public PlainSecureStorage(AppPreferences keyValueRepository) {
        super();
        this.repository = keyValueRepository;
    }

    @Override
    public void initialize() {
    }

    @Override
    public AppPreferences getRepository() {
        return repository;
    }

    private String encodeBase64(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    private byte[] decodeBase64(String input) {
        return Base64.decode(input, Base64.NO_WRAP);
    }

    @Override
    public void put(String key, byte[] value) {
        // Keys are hashed, so put, get and remove must all use the same CryptoHelper.hashSecret to
        // reach the same entry.
        String k = CryptoHelper.hashSecret(key);
        getRepository().edit().putString(k, encodeBase64(value)).apply();
    }

    @Override
    public byte[] get(String key, byte[] defaultValue) {
        String k = CryptoHelper.hashSecret(key);
        String value = getRepository().getString(k, "");

        // An empty stored string counts as absent, so a zero-length array that was put comes back
        // as defaultValue, not as an empty array.
        if (value == null || value.length() == 0) {
            return defaultValue;
        } else {
            try {
                return decodeBase64(value);
            } catch (Throwable e) {
                return defaultValue;
            }
        }
    }

    @Override
    public void remove(String key) {
        String k = CryptoHelper.hashSecret(key);
        getRepository().edit().remove(k).apply();
    }
}
