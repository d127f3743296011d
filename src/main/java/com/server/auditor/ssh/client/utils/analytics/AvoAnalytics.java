/*
 * Builds analytics events as Bundles and routes all of them through send, which adds the menu
 * call-to-action experiment when one is set and passes the event to AnalyticsTracker. One lazily
 * made instance holds the session id, which startSession and endSession set and clear; the device
 * id lives in the default preferences, not in the object. Some track methods are instance methods
 * reached through getInstance and others are static, but both kinds end in the same static send.
 * Enum properties go in as their label text via String.valueOf.
 */
package com.server.auditor.ssh.client.utils.analytics;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.UUID;

/**
 * The tracking plan: the events the screens send and the values their properties take. Each event
 * goes to the analytics client through AnalyticsTracker. An enum's value is the text sent for it.
 */
public final class AvoAnalytics {

    public enum AppPlatform {
        ANDROID_APP("Android App");

        private final String value;

        AppPlatform(String value) {
            this.value = value;
        }

        /**
         * Overriding toString is what makes String.valueOf and send put the label into a Bundle
         * instead of the constant's name: ANDROID_APP becomes "Android App".
         */
        @Override
        public String toString() {
            return value;
        }
    }

    public enum AppSection {
        HISTORY("History"),
        KNOWN_HOSTS("Known Hosts"),
        PORT_FORWARDING("Port Forwarding"),
        SFTP("SFTP"),
        SNIPPETS("Snippets");

        private final String value;

        AppSection(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum AutocompleteEnabledFlag {
        YES("Yes"),
        NO("No");

        private final String value;

        AutocompleteEnabledFlag(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum AutocompleteState {
        ENABLED("Enabled"),
        DISABLED("Disabled");

        private final String value;

        AutocompleteState(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum BillingPeriod {
        MONTHLY("Monthly"),
        YEARLY("Yearly");

        private final String value;

        BillingPeriod(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum ByOwnerFlag {
        YES("Yes"),
        NO("No");

        private final String value;

        ByOwnerFlag(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum ChoosePlanSource {
        LEARN_MORE("Learn More"),
        TRIAL_EXPIRED("Trial Expired");

        private final String value;

        ChoosePlanSource(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum ConnectionCategory {
        PORT_FORWARDING("PortForwarding");

        private final String value;

        ConnectionCategory(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum CryptoAction {
        DECRYPTION("Decryption");

        private final String value;

        CryptoAction(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum EntityType {
        PRIVATE_KEY("Private Key"),
        IDENTITY("Identity"),
        SNIPPET("Snippet"),
        SSHCONFIG("SshConfig"),
        TELNET_CONFIG("Telnet Config"),
        GROUP("Group"),
        HOST("Host"),
        PORT_FORWARDING_RULE("Port Forwarding Rule"),
        PORT_KNOCKING_RULE("Port Knocking Rule"),
        TAG("Tag"),
        KNOWN_HOST("Known Host"),
        PROXY("Proxy");

        private final String value;

        EntityType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum FreeToTrialExperiment {
        EXP_1_BASELINE("exp_1_baseline"),
        EXP_1_DISABLED("exp_1_disabled"),
        EXP_1_NEWWELCOME("exp_1_newWelcome"),
        EXP_1_NEWWELCOMEWITHGOOGLE("exp_1_newWelcomeWithGoogle");

        private final String value;

        FreeToTrialExperiment(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Its constants serve twice: as the cta_source of the learn-more event and, once stored by
     * setPremiumToTeamAppExperiment, as a property added to each event; MENU_TOP_CT_A goes out as
     * "MenuTopCTA".
     */
    public enum PremiumToTeamAppExperiment {
        MENU_TOP_CT_A("MenuTopCTA"),
        MENU_BOTTOM_CT_A("MenuBottomCTA"),
        MENU_BANNER_CT_A("MenuBannerCTA");

        private final String value;

        PremiumToTeamAppExperiment(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum PromoType {
        PREMIUM_TO_TEAM("Premium to Team");

        private final String value;

        PromoType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum PurchaseDismissReason {
        BILLING_ISSUE("Billing Issue"),
        CONNECTION_ISSUE("Connection Issue"),
        ERROR("Error"),
        ITEM_ISSUE("Item Issue"),
        USER_CANCELED("User Canceled");

        private final String value;

        PurchaseDismissReason(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum RequiredSignUpExperiment {
        ACCOUNT_IS_REQUIRED("AccountIsRequired"),
        ACCOUNT_IS_NOT_REQUIRED("AccountIsNotRequired");

        private final String value;

        RequiredSignUpExperiment(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Made on the first getInstance call and kept for the life of the process; the static fields
     * and methods do not use it.
     */
    private static AvoAnalytics instance;

    /**
     * Sent with every event once the menu call-to-action variant is known.
     */
    private static PremiumToTeamAppExperiment premiumToTeamAppExperiment;

    /**
     * Boxed so that null can mark that no session is running.
     */
    private Long sessionId;

    /**
     * Synchronized so that two threads calling at once on first use cannot each make an instance
     * and lose one's session id.
     */
    public static synchronized AvoAnalytics getInstance() {
        if (instance == null) {
            instance = new AvoAnalytics();
        }
        return instance;
    }

    /**
     * The start time of the current analytics session, in milliseconds; null until the app has
     * come to the foreground.
     */
    public Long getSessionId() {
        return sessionId;
    }

    /**
     * The install's random id, made once and kept in the main preferences.
     */
    public String getDeviceId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getTermiusAppContext());
        String id = preferences.getString(TermiusApplication.USER_UUID_KEY, "");
        // A missing key gives the empty default, so an install that never stored an id, or stored
        // an empty one, gets a new random UUID here.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // apply writes in the background; the id is returned at once, and later calls read it
            // back from the same key, so they return the same id.
            preferences.edit().putString(TermiusApplication.USER_UUID_KEY, id).apply();
        }
        return id;
    }

    /**
     * The start time itself becomes the id: a session started at 5000 ms has id 5000.
     */
    void startSession(long startMillis) {
        sessionId = startMillis;
    }

    /**
     * After this getSessionId returns null again until the next startSession.
     */
    void endSession() {
        sessionId = null;
    }

    /**
     * Names the strength class of a password from its zxcvbn-style score or length value.
     */
    public String getPasswordStrengthName(int value) {
        // Thresholds are checked from the top: 12 and above is Strong, 8 to 11 Medium, anything
        // lower, zero and negatives included, Weak; for example 10 gives Medium.
        if (value >= 12) {
            return "Strong";
        }
        if (value >= 8) {
            return "Medium";
        }
        return "Weak";
    }

    public void trackLogin(AppPlatform platform, String email) {
        Bundle params = new Bundle();
        // String.valueOf turns ANDROID_APP into "Android App" and a null platform into the text
        // "null".
        params.putString("app_platform", String.valueOf(platform));
        params.putString("email", email);
        send("login", params);
    }

    public void trackRegistration(String email, String passwordType, boolean trialEnabled) {
        Bundle params = new Bundle();
        params.putString("email", email);
        params.putString("password_type", passwordType);
        // Unlike the other properties here, this one goes in as a boolean, not as text.
        params.putBoolean("trial_enabled", trialEnabled);
        send("registration", params);
    }

    /**
     * Sends team_creation_started with by_owner set to "Yes" or "No"; nothing is checked or
     * returned.
     */
    public void validateByOwner(ByOwnerFlag byOwner) {
        Bundle params = new Bundle();
        params.putString("by_owner", String.valueOf(byOwner));
        send("team_creation_started", params);
    }

    /**
     * Static, so it holds for the whole process and for events from any caller; passing null stops
     * send from adding the property.
     */
    public static void setPremiumToTeamAppExperiment(PremiumToTeamAppExperiment experiment) {
        premiumToTeamAppExperiment = experiment;
    }

    public static void trackAutocompleteSettingChanged(AutocompleteEnabledFlag enabled, AutocompleteState state) {
        Bundle params = new Bundle();
        params.putString("autocomplete_enabled", String.valueOf(enabled));
        params.putString("autocomplete_state", String.valueOf(state));
        send("autocomplete_setting_changed", params);
    }

    public static void trackLearnMoreAboutTeamButtonPressed(PremiumToTeamAppExperiment experiment) {
        Bundle params = new Bundle();
        // The variant goes in as cta_source here, and send may add the stored variant again under
        // its own key; the two can differ.
        params.putString("cta_source", String.valueOf(experiment));
        send("learn_more_about_team_button_pressed", params);
    }

    public static void trackMenuBannerDismissed(PromoType promoType) {
        Bundle params = new Bundle();
        params.putString("promo_type", String.valueOf(promoType));
        send("menu_banner_dismissed", params);
    }

    public static void trackNewPortForwardingRuleButtonPressed() {
        // An event with no properties of its own; send may still add the experiment property to
        // the empty Bundle.
        send("new_port_forwarding_rule_button_pressed", new Bundle());
    }

    public static void trackRequiredSignUpExperimentStarted(RequiredSignUpExperiment experiment) {
        Bundle params = new Bundle();
        params.putString("required_sign_up_experiment", String.valueOf(experiment));
        send("required_sign_up_experiment_started", params);
    }

    static void send(String event, Bundle params) {
        // Checked on each call, so events sent before a variant is stored go out without it.
        if (premiumToTeamAppExperiment != null) {
            // This writes into the caller's Bundle, so the Bundle passed in carries the extra key
            // after the call.
            params.putString("premium_to_team_app_experiment", premiumToTeamAppExperiment.toString());
        }
        // Delivery is left to AnalyticsTracker's track method; send itself returns nothing and
        // reports no result.
        AnalyticsTracker.getInstance().track(event, params);
    }
}
