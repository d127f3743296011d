/*
 * Migration step that deletes the bulk sync timestamp when it is present.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

public class SyncTimeMigration implements Migration{
    @Override
    public void migrate(SharedPreferences defaultSharedPreferences) {
        // The contains check only avoids opening an edit when there is nothing to remove.
        if (defaultSharedPreferences.contains("Last Synced Time for bulk")) {
            defaultSharedPreferences.edit().remove("Last Synced Time for bulk").apply();
        }
    }
}
