/*
 * Runs an ordered list of preference migration steps, tracking progress as a version stored in the
 * encryption repository. The version counts the steps already applied, so migrate runs only the
 * steps after it and then records the full count.
 */
package com.server.auditor.ssh.client.keystorage2;

import com.server.auditor.ssh.client.app.AppPreferences;

import java.security.KeyStore;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PreferencesMigrator {

    static {
        new Companion(null);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final void migrate() {
        int currentVersion = this.encryptionRepository.getInt("preferences_version", 0);
        if (currentVersion == this.migrations.length) {
            // Nothing to do, latest version of preferences in use
        } else {
            // Starts at the stored version, so a stored 2 with five steps runs steps 2, 3 and 4
            // and then writes 5. A stored value above the step count runs nothing but is still
            // reset to the count.
            int index = currentVersion;
            int step = this.migrations.length;
            if (index < step) {
                do {
                    PreferencesMigration stage = this.migrations[index];
                    KeyStore keyStore = this.keyStore;
                    AppPreferences encryptionRepository = this.encryptionRepository;
                    AppPreferences mainRepository = this.mainRepository;
                    stage.migrate(keyStore, encryptionRepository, mainRepository);
                } while (++index < step);
            }

            // Written only after every step has returned. If one throws, the old version stays,
            // and the next call repeats the chain from that point.
            this.encryptionRepository.edit().putInt("preferences_version", this.migrations.length).apply();
        }
    }

    public PreferencesMigrator(KeyStore keyStore, AppPreferences encryptionKeyValueRepository, AppPreferences mainKeyValueRepository) {
        Intrinsics.checkParameterIsNotNull(encryptionKeyValueRepository, "encryptionKeyValueRepository");
        Intrinsics.checkParameterIsNotNull(mainKeyValueRepository, "mainKeyValueRepository");

        this.keyStore = keyStore;
        this.encryptionRepository = encryptionKeyValueRepository;
        this.mainRepository = mainKeyValueRepository;
        // A step's array position is the version it upgrades from, so reordering changes which
        // steps run on devices at a given version.
        this.migrations = new PreferencesMigration[]{(PreferencesMigration)(new LegacyKeyMigrator()), (PreferencesMigration)(new EncryptionStorageSetup()), (PreferencesMigration)(new KeyMigration()), (PreferencesMigration)(new LockSettingsMigration()), (PreferencesMigration)(new LegacyLockMigrator())};
    }

    private final KeyStore keyStore;
    private final AppPreferences encryptionRepository;
    private final AppPreferences mainRepository;
    private final PreferencesMigration[] migrations;
}
