/*
 * Single-step preferences upgrade contract applied in sequence by MigrationRunner.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

interface Migration {
    void migrate(SharedPreferences sharedPreferences);
}
