/*
 * Migration step that sets the API migration flag to true when no SA_KEY value is stored.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class SaKeyMigration implements Migration {

    private final String keyName = "SA_KEY";
    private final String migrationFlagKey = "sharedPreferencesIsAPIMigrated";

    @Override
    public void migrate(@NotNull SharedPreferences prefs) {
        Intrinsics.checkParameterIsNotNull(prefs, "preferences");
        // TextUtils.isEmpty treats both a missing key, which reads as "", and a stored empty
        // string as empty. A non-empty key leaves the flag untouched.
        if (TextUtils.isEmpty(prefs.getString(keyName, ""))) {
            prefs.edit().putBoolean(migrationFlagKey, true).apply();
        }
    }
}
