/*
 * One step in the preferences migration chain, given the key store plus the encryption and main
 * preference repositories.
 */
package com.server.auditor.ssh.client.keystorage2;

import com.server.auditor.ssh.client.app.AppPreferences;

import java.security.KeyStore;

public interface PreferencesMigration {

    void migrate(
            KeyStore keyStore,
            AppPreferences encryptionKeyValueRepository,
            AppPreferences mainKeyValueRepository
    );
}
