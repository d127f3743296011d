/*
 * Migration step that deletes the stored master password hash key, writing asynchronously through
 * apply().
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class MasterPasswordMigration implements Migration {

    @Override
    public void migrate(@NotNull SharedPreferences preferences) {
        Intrinsics.checkParameterIsNotNull(preferences, "preferences");
        preferences.edit().remove("master_password_hash").apply();
    }
}
