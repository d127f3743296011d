/*
 * Picks a SecureStorage implementation from the SDK level stored in preferences on first run, not
 * from the current level. The choice made then therefore persists when the device's level changes.
 * Any failure, including one in initialize, stores 0 and returns plain storage, so later calls go
 * straight to the plain path.
 */
package com.server.auditor.ssh.client.crypto.keystore;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AppPreferences;

import java.security.KeyStore;

public final class SecureStorageFactory {
    /**
     * Preference key for the stored SDK level; a value of 0 means plain storage.
     */
    private final String sdkVersionKey = "encrypted_storage_api_int";

    public final SecureStorage create(KeyStore keyStore,
                                      AppPreferences keyValueRepository,
                                      int actualSdkInt) {
        SecureStorage secureStorage;
        try {
            int lastSdkVersion;

            if (!keyValueRepository.contains(sdkVersionKey)) {
                keyValueRepository.edit().putInt(sdkVersionKey, actualSdkInt).apply();
                lastSdkVersion = actualSdkInt;
            } else {
                lastSdkVersion = keyValueRepository.getInt(sdkVersionKey, actualSdkInt);
            }

            // A stored level above the current one is only logged; the stored level still decides
            // the storage type.
            if (lastSdkVersion > actualSdkInt) {
                Crashlytics.logException(new KeystoreException(
                        "Actual sdk version is lower than currently uses "
                                + lastSdkVersion
                                + "/"
                                + actualSdkInt
                                + "."));
            }

            // For example, a stored 21 with a keystore gives RsaKeyStoreStorage, and 23 or more
            // gives AesGcmKeyStoreStorage. A null keystore also stores 0, so plain storage sticks
            // on every later call.
            if (lastSdkVersion == 0 || keyStore == null) {
                keyValueRepository.edit().putInt(sdkVersionKey, 0).apply();
                secureStorage = new PlainSecureStorage(keyValueRepository);
            } else if (lastSdkVersion < 23) {
                secureStorage = new RsaKeyStoreStorage(keyStore, keyValueRepository);
            } else {
                // Marshmallow (API 23) and above
                secureStorage = new AesGcmKeyStoreStorage(keyStore, keyValueRepository);
            }

            secureStorage.initialize();
        } catch (Throwable e) {
            Crashlytics.logException(e);
            keyValueRepository.edit().putInt(sdkVersionKey, 0).apply();
            PlainSecureStorage plainStorage = new PlainSecureStorage(keyValueRepository);
            secureStorage = plainStorage;
            plainStorage.initialize();
        }

        return secureStorage;
    }
}
