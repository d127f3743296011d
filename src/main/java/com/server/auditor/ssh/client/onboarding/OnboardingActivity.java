package com.server.auditor.ssh.client.onboarding;

import android.content.Context;

import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;

/**
 * The onboarding of a premium feature: a locked feature's control starts it with that feature's
 * key, and the premium features screen opens for that feature.
 */
public final class OnboardingActivity {

    /**
     * Holds only the static entry point and is never instantiated.
     */
    private OnboardingActivity() {
    }

    public static void start(Context context, int featureKey) {
        // The feature key is passed through unchanged.
        TermiusPremiumFeaturesListActivity.startWithFeature(context, featureKey);
    }
}
