/*
 * Migration step that converts two int-typed preferences to String form. The swipe timer, stored
 * as an index, becomes the matching value from a fixed list, and the PIN code time becomes its
 * decimal string. Each conversion runs only when its key exists.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class SwipeAndPinMigration implements Migration {

    @Override
    public void migrate(@NotNull SharedPreferences preferences) {
        Intrinsics.checkParameterIsNotNull(preferences, "preferences");
        migrateSwipeTimer(preferences);
        migratePinCodeTime(preferences);
    }

    private void migrateSwipeTimer(SharedPreferences sharedPreferences) {
        final String swipeValue500 = "500";
        final String swipeValue250 = "250";
        final String swipeValue100 = "100";
        final String swipeValueZero10 = "10";
        final String swipeValueZero1 = "1";
        // Indices map by position: 0 to "500", 1 to "250", 2 to "100", 3 to "10" and 4 to "1". For
        // example, a stored 2 becomes "100".
        String[] swipeTimer = {
                swipeValue500,
                swipeValue250,
                swipeValue100,
                swipeValueZero10,
                swipeValueZero1
        };

        if (sharedPreferences.contains("swipe_timer_serverauditor")) {
            // The key is known to exist, so the default of 2 is not used. An index outside 0 to 4
            // throws ArrayIndexOutOfBoundsException, and a value already stored as a String makes
            // getInt throw ClassCastException.
            int index = sharedPreferences.getInt("swipe_timer_serverauditor", 2);
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("swipe_timer_serverauditor", swipeTimer[index]);
                editor.apply();
            }
        }
    }

    private void migratePinCodeTime(SharedPreferences preferences) {
        int minutes = 5;
        if (preferences.contains("pin_code_time")) {
            // Overwriting under the same key changes its type from int to String; for example, 5
            // becomes "5".
            int pinCodeTime = preferences.getInt("pin_code_time", minutes);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pin_code_time", String.valueOf(pinCodeTime));
            editor.apply();
        }
    }
}
