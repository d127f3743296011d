/*
 * Reads the required-account experiment value from Firebase Remote Config through one shared
 * instance and falls back to an empty string when the read throws.
 */
package com.server.auditor.ssh.client.app.migration;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class AccountExperimentHelper {

    public static final AccountExperimentHelper instance = new AccountExperimentHelper();

    /**
     * The private constructor leaves the static instance as the only one.
     */
    private AccountExperimentHelper() { }

    @NotNull
    public final String getRequiredAccountExperiment() {
       try {
           FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
           Intrinsics.checkExpressionValueIsNotNull(firebaseRemoteConfig, "FirebaseRemoteConfig.getInstance()");
           String remoteConfigRequiredAccountValue = firebaseRemoteConfig.getString(
                   "required_account_experiment"
           );
           Intrinsics.checkExpressionValueIsNotNull(
                   remoteConfigRequiredAccountValue,
                   "firebaseRemoteConfig.get…KEY\n                    )"
           );
           return remoteConfigRequiredAccountValue;
       } catch (Exception e) {
           Crashlytics.logException(e);
       }
        return "";
    }
}
