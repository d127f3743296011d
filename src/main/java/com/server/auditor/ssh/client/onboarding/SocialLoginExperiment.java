/*
 * Singleton that reports which social-login variant to show. It reads the Split treatment
 * "social_login_android" only when a boolean resource enables the experiment. A disabled flag, a
 * missing client or an unrecognised treatment yields DISABLED, so callers only see one of the four
 * constants.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.Context;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SplitClientManager;
import com.server.auditor.ssh.client.app.TermiusApplication;

import io.split.android.client.SplitClient;

public final class SocialLoginExperiment {
    public final static SocialLoginExperiment INSTANCE = new SocialLoginExperiment();

    public final static String DISABLED = "disabled";
    public final static String BASELINE = "baseline";
    public final static String GOOGLE_LOGIN = "newWelcomeWithGoogle";
    public final static String NEW_WELCOME = "newWelcome";

    private SocialLoginExperiment() {
    }

    public final String getSocialLoginVariant() {
        if (isGoogleSsoExperimentEnabled()) {
            SplitClient splitClient = SplitClientManager.INSTANCE.getSplitClient();
            if (splitClient != null) {
                String result = splitClient.getTreatment("social_login_android");
                // A null or any other string fails all four equals checks and maps to DISABLED.
                return DISABLED.equals(result) || BASELINE.equals(result) || NEW_WELCOME.equals(result) || GOOGLE_LOGIN.equals(result) ? result : DISABLED;
            }
        }

        return DISABLED;
    }

    public final boolean isGoogleSsoExperimentEnabled() {
        Context context = TermiusApplication.getTermiusAppContext();

        return context.getResources().getBoolean(R.bool.ft_google_sso_experiment_enabled);
    }
}
