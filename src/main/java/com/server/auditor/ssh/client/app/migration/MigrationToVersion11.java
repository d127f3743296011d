package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

/**
 * Drops the trial end date that older versions kept on the device; the trial period now comes
 * only from the account period the server reports.
 */
public final class MigrationToVersion11 implements Migration {

    @Override
    public void migrate(SharedPreferences preferences) {
        // Removing an absent key does nothing, so running this migration again leaves the
        // preferences as they are.
        preferences.edit().remove("TermiusStorage.TrialValidUntil").apply();
    }
}
