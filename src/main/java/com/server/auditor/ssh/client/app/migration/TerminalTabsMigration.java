/*
 * Migration step that seeds the terminal tab display setting when none is stored. Tablets, as
 * flagged by the isTablet boolean resource, get "show_always" and other devices get "show_time".
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

class TerminalTabsMigration implements Migration {

    @Override
    public void migrate(SharedPreferences sharedPreferences) {
        // An existing value is never overwritten, so this runs only for users who never stored the
        // setting.
        if (!sharedPreferences.contains("terminal_tabs_settings")) {
            if (TermiusApplication.getInstance().getResources().getBoolean(R.bool.isTablet)) {
                sharedPreferences.edit().putString("terminal_tabs_settings", "show_always").apply();

            } else {
                sharedPreferences.edit().putString("terminal_tabs_settings", "show_time").apply();
            }
        }
    }
}
