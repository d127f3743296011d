/*
 * Migration step that deletes both stored choose-plan experiment keys from preferences.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class ChoosePlanExperimentMigration implements Migration {
    @Override
    public void migrate(@NotNull SharedPreferences sharedPreferences) {
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "preferences");
        // Both removals share one editor, and apply() writes them asynchronously; removing a key
        // that is absent changes nothing.
        sharedPreferences
            .edit()
            .remove("should_init_choose_plan_experiment")
            .remove("choose_plan_experiment_group")
            .apply();
    }
}
