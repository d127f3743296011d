/*
 * Migration step that turns an Integer-typed compression level into its String form and clears the
 * bulk sync time in the same edit.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

import java.util.Map;

public class CompressionLevelMigration implements Migration {
    @Override
    public void migrate(SharedPreferences sharedPreferences) {
        if (sharedPreferences.contains("compression_level_new")) {
            Map<String, ?> preferences = sharedPreferences.getAll();
            // getAll() is used because reading an Integer through getString would throw. For
            // example, a stored 3 becomes "3", and a value already stored as a String is left as
            // it is.
            if(preferences.get("compression_level_new") instanceof Integer) {
                Object obj = preferences.get("compression_level_new");
                if (obj instanceof Integer) {
                    int compressionValue = (int) obj;
                    sharedPreferences.edit().remove("Last Synced Time for bulk").putString("compression_level_new", String.valueOf(compressionValue)).apply();
                }
            }
        }
    }
}
