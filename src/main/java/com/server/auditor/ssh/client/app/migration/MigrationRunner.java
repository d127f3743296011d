/*
 * Brings stored preferences up to the current schema by running each pending migration in array
 * order and then recording the new version. The stored preferences_version is the index of the
 * first migration still to run, and the array length is the current version. It returns a
 * PreferencesWrapper around the same preferences.
 */
package com.server.auditor.ssh.client.app.migration;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.PreferencesWrapper;

public final class MigrationRunner {

    // The position of each migration is the preferences version it upgrades from.
    private static final Migration[] migrations = new Migration[]{
            new SyncTimeMigration(),
            new CompressionLevelMigration(),
            new FontMigration(),
            new TerminalTabsMigration(),
            new RemoveBackspaceKeyMigration(),
            new CompressionDefaultMigration(),
            new PurchaseTestMigration(),
            new SaKeyMigration(),
            new MigrationToVersion9(),
            new MasterPasswordMigration(),
            new MigrationToVersion11(),
            new ChoosePlanExperimentMigration(),
            new SwipeAndPinMigration(),
    };

    public static PreferencesWrapper migrate(AppPreferences preferences) {
        int preferencesVersion = preferences.getInt("preferences_version", 0);
        // Example: a stored version of 10 runs entries 10 to 12 and then stores 13, and a fresh
        // install at version 0 runs all thirteen. A stored version above 13 runs nothing but is
        // still rewritten to 13.
        if (preferencesVersion != migrations.length) {
            for (int i = preferencesVersion; i < migrations.length; i++) {
                Migration migration = migrations[i];
                migration.migrate(preferences);
            }
            // The version is written only after every pending step has run, so new migrations must
            // be appended at the end.
            preferences.edit().putInt("preferences_version", migrations.length).apply();
        }
        return new PreferencesWrapper(preferences);
    }


}
