/*
 * Migration step that deletes the stored backspace_key preference; an absent key changes nothing.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

public class RemoveBackspaceKeyMigration implements Migration {

    @Override
    public void migrate(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().remove("backspace_key").apply();
    }
}
