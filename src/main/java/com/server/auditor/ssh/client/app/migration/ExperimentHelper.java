/*
 * Picks premium-to-team experiment settings for the current user from Firebase Remote Config. Both
 * companion methods first read key_account_user_type from TermiusStorage preferences and consult
 * Remote Config only when it equals "Premium". Any other user gets null or the default variant.
 * getPremiumTeamExperiment returns the raw experiment string, while getMenuCtaVariant maps the
 * same config key onto one of the CtaVariant singletons.
 */
package com.server.auditor.ssh.client.app.migration;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.server.auditor.ssh.client.app.TermiusStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ExperimentHelper {

    @NotNull
    public static final Companion companion = new Companion(null);

    public static final class Companion {

        @Nullable
        public final String getPremiumTeamExperiment() {
            TermiusStorage instance = TermiusStorage.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(instance, "TermiusStorage.getInstance()");
            String userType = instance.getPreferences().getString("key_account_user_type", "");

            String str = null;
            // areEqual is null-safe, so a missing or empty user type simply skips the config read
            // and leaves the result null.
            if (Intrinsics.areEqual(userType, "Premium")) {
                try {
                    FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(firebaseConfig, "FirebaseRemoteConfig.getInstance()");
                    String remoteValue = firebaseConfig.getString("premium_to_team_app_experiment");

                    Intrinsics.checkExpressionValueIsNotNull(remoteValue, "firebaseConfig.getString…                        )");
                    // An empty config value counts as no experiment and yields null, so callers
                    // see only null or a non-empty string.
                    str = remoteValue.length() == 0 ? null : remoteValue;
                } catch (Exception e) {
                    // no experiment value on failure
                }
            }

            return str;
        }

        @NotNull
        public final CtaVariant getMenuCtaVariant() {
            TermiusStorage instance = TermiusStorage.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(instance, "TermiusStorage.getInstance()");
            String userType = instance.getPreferences().getString("key_account_user_type", "");

            // The default is preset so that non-premium users get it without touching Remote
            // Config.
            CtaVariant ctaVariant = DefaultCtaVariant.instance;
            if (Intrinsics.areEqual(userType, "Premium")) {
                try {
                    FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(firebaseConfig, "FirebaseRemoteConfig.getInstance()");

                    String experimentStr = firebaseConfig.getString(
                            "premium_to_team_app_experiment");
                    // Matching is exact and case-sensitive. For example, "MenuTopCTA" selects the
                    // top variant, while "menutopcta" or an empty string falls to the default. A
                    // null string would throw here and be handled by the catch.
                    switch (experimentStr) {
                        case "MenuTopCTA":
                            ctaVariant = MenuTopCtaVariant.instance;
                            break;
                        case "MenuBottomCTA":
                            ctaVariant = MenuBottomCtaVariant.instance;
                            break;
                        case "MenuBannerCTA":
                            ctaVariant = MenuBannerCtaVariant.instance;
                            break;
                        default:
                            ctaVariant = DefaultCtaVariant.instance;
                            break;
                    }
                } catch (Exception e) {
                    // Unlike getPremiumTeamExperiment, a failure here is reported to Crashlytics
                    // before the method falls back to the default variant.
                    Crashlytics.logException(e);
                    ctaVariant = DefaultCtaVariant.instance;
                }
            }

            return ctaVariant;
        }


        private Companion() {}

        /**
         * Delegates to the private constructor; the static companion field holds the instance used
         * by callers.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }


}
