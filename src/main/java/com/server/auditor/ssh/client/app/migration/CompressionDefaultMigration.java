/*
 * Migration step that runs after the integer-to-string compression conversion.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

/**
 * Replaces a stored compression level of 0 with 2.
 */
public class CompressionDefaultMigration implements Migration {

    @Override
    public void migrate(SharedPreferences sharedPreferences) {
        // A missing key reads as "0" through the default, so it is also written as "2". The stored
        // value must already be a String, or getString throws ClassCastException.
        if (sharedPreferences.getString("compression_level_new", String.valueOf(0)).equals(String.valueOf(0))) {
            sharedPreferences.edit()
                    .putString("compression_level_new", String.valueOf(2))
                    .apply();
        }
    }
}
