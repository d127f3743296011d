/*
 * Tears down the signed-in account on this device in three variants that share one sequence. Each
 * disconnects every session, calls remove(null) on the local table adapters and clears the known
 * hosts file. It then nulls the account keys in TermiusStorage, clears user data and secure
 * entries, signs out of Firebase, drops account preferences and resets sync flags.
 * signOutAndRedirect runs only if a login or API key exists; it reseeds shortcuts, clears team
 * subscription state, resets analytics and restarts at the splash screen. signOutSilently also
 * reseeds and resets but neither broadcasts nor redirects.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.google.firebase.auth.FirebaseAuth;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.migration.AccountExperimentHelper;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.shortcuts.ShortcutsDefaultsSeeder;
import com.server.auditor.ssh.client.navigation.SplashScreenActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.pincode.SaltedValue;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class SessionCleaner {
    /**
     * This variant has no guard, so it runs even when no one is signed in. It does not reseed
     * shortcuts and leaves team subscription state and analytics unchanged.
     */
    public static void signOut(Context context) {
        // Read before anything is wiped. The saved value later decides whether the onboarding flag
        // is removed, which happens only when it equals AccountIsRequired.
        String accountExperiment = AccountExperimentHelper.instance.getRequiredAccountExperiment();

        // Sessions are disconnected before their hosts, keys and identities are removed from the
        // local tables.
        SessionManager.getInstance().disconnectAllSessions();
        removeConnectionItems(context);
        removeSshKeyItems(context);
        removeKeyItems();
        removeTagItems();
        removeKnownHosts();
        initAppComponent();

        TermiusStorage storage = TermiusStorage.getInstance();

        storage.setProAccount(false);
        storage.setTeamAccount(false);

        // Account and key material is nulled before clearUserData and clearSecureValues run.
        storage.setApiKey(null);
        storage.setCryptoKey(null);
        storage.setRemoteEncryptionKey(null);

        storage.setPersonalPrivateKey(null);
        storage.setRemoteHmacKey(null);
        storage.setPersonalPublicKey(null);
        storage.setEncryptedTeamKey(null);
        storage.setHmacKey(null);

        TermiusStorage.getInstance().setAuthToken(null);

        TermiusStorage.getInstance().clearUserData();
        clearSecureValues();

        FirebaseAuth.getInstance().signOut();

        // apply() writes the preference changes asynchronously. The widget and lock-pattern flags
        // are stored as false rather than removed.
        TermiusStorage.getInstance().getPreferences().edit()
                .remove("last_sync_datetime")
                .remove("sync_in_progress")
                .remove("SA_SERV_TIME")
                .remove("key_account_now")
                .remove("key_account_user_type")
                .remove("key_user_account_period_from")
                .remove("key_user_account_period_until")
                .remove("TermiusStorage.TrialValidUntil")
                .remove("unauthorized_request")
                .remove("key_is_team_owner")
                .remove("key_is_user_profile_received")
                .remove("IS_TRIAL_PROMO_SHOWED")
                .remove("is_need_resend_fcm_push_token")
                .remove("Last Synced Time for bulk")
                .remove("LastOpenedFragment")
                .remove("key_current_plan_type")
                .putBoolean("is_widget_enabled", false)
                .putBoolean("use_lock_pattern", false)
                .remove("team_landing_menu_banner_dismissed")
                .remove("user_profile_user_id")
                .remove("feature_toggle_encryption_schema")
                .remove("pin_code_time")
                .apply();
        if (accountExperiment.equals("AccountIsRequired")) {
            TermiusStorage.getInstance().getPreferences().edit().remove(WelcomeActivity.onboardingFlag).apply();
        }

        TermiusStorage.getInstance().setInitialSyncDone(false);
        TermiusStorage.getInstance().setBulkSyncDone(false);

        // Sent through context.sendBroadcast, unlike the refresh intents, which go through
        // LocalBroadcastManager and reach only receivers registered with it in this process.
        Intent resultIntent = new Intent("action_send_connections");
        context.sendBroadcast(resultIntent);
    }

    /**
     * Returns at once when isLoggedIn is false and no API key is stored. If either is present, the
     * whole teardown runs and ends with a new task at SplashScreenActivity.
     */
    static public void signOutAndRedirect(Context context) {
        if (!TermiusStorage.getInstance().isLoggedIn() && TermiusStorage.getInstance().getApiKey() == null) {
            return;
        }

        String accountExperiment = AccountExperimentHelper.instance.getRequiredAccountExperiment();

        SessionManager.getInstance().disconnectAllSessions();
        removeConnectionItems(context);
        removeSshKeyItems(context);
        removeKeyItems();
        removeTagItems();
        removeKnownHosts();
        initAppComponent();

        TermiusStorage storage = TermiusStorage.getInstance();

        storage.setProAccount(false);
        storage.setTeamAccount(false);

        storage.setApiKey(null);
        storage.setCryptoKey(null);
        storage.setRemoteEncryptionKey(null);

        storage.setPersonalPrivateKey(null);
        storage.setRemoteHmacKey(null);
        storage.setPersonalPublicKey(null);
        storage.setEncryptedTeamKey(null);
        storage.setHmacKey(null);

        TermiusStorage.getInstance().setAuthToken(null);

        ShortcutsDefaultsSeeder.seedDefaults(true);
        TermiusStorage.getInstance().clearUserData();
        clearSecureValues();

        FirebaseAuth.getInstance().signOut();

        TermiusStorage.getInstance().getPreferences().edit()
                .remove("last_sync_datetime")
                .remove("sync_in_progress")
                .remove("SA_SERV_TIME")
                .remove("key_account_now")
                .remove("key_account_user_type")
                .remove("key_user_account_period_from")
                .remove("key_user_account_period_until")
                .remove("TermiusStorage.TrialValidUntil")
                .remove("unauthorized_request")
                .remove("key_is_team_owner")
                .remove("Last Synced Time for bulk")
                .remove("key_is_user_profile_received")
                .remove("IS_TRIAL_PROMO_SHOWED")
                .remove("key_pro_shortcuts_promoted_v2.5.5")
                .remove("LastOpenedFragment")
                .remove("key_current_plan_type")
                .remove("is_need_resend_fcm_push_token")
                .putBoolean("is_widget_enabled", false)
                .putBoolean("use_lock_pattern", false)
                .remove("team_landing_menu_banner_dismissed")
                .remove("user_profile_user_id")
                .remove("feature_toggle_encryption_schema")
                .remove("pin_code_time")
                .apply();

        if (accountExperiment.equals("AccountIsRequired")) {
            TermiusStorage.getInstance().getPreferences().edit().remove(WelcomeActivity.onboardingFlag).apply();
        }

        TermiusStorage.getInstance().setInitialSyncDone(false);
        TermiusStorage.getInstance().setBulkSyncDone(false);
        // Team subscription state is set to null, which is neither true nor false.
        TermiusStorage.getInstance().getTeamSubscriptionState().setValue((Boolean) null);

        Intent resultIntent = new Intent("action_send_connections");
        context.sendBroadcast(resultIntent);

        Intent intent = new Intent(context, SplashScreenActivity.class);
        // The task is cleared and the activity finished before the splash screen starts, so back
        // navigation cannot return to a signed-out screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Only an AppCompatActivity context is finished; the splash screen starts for any context.
        // The NEW_TASK flag lets startActivity work from a context that is not an activity.
        if(context instanceof AppCompatActivity){
            ((AppCompatActivity) context).finish();
        }
        context.startActivity(intent);
        AnalyticsTracker.getInstance().reset();
    }

    /**
     * Same teardown as signOutAndRedirect, without the early return, the action_send_connections
     * broadcast or any navigation. It leaves the team-account flag unchanged and sets
     * keys-up-to-date to false.
     */
    static public void signOutSilently(Context context) {
        String accountExperiment = AccountExperimentHelper.instance.getRequiredAccountExperiment();

        SessionManager.getInstance().disconnectAllSessions();
        removeConnectionItems(context);
        removeSshKeyItems(context);
        removeKeyItems();
        removeTagItems();
        removeKnownHosts();
        initAppComponent();

        TermiusStorage storage = TermiusStorage.getInstance();

        storage.setProAccount(false);
        storage.setKeysUpToDate(false);

        storage.setApiKey(null);
        storage.setCryptoKey(null);
        storage.setRemoteEncryptionKey(null);
        storage.setPersonalPrivateKey(null);

        storage.setRemoteHmacKey(null);
        storage.setPersonalPublicKey(null);
        storage.setEncryptedTeamKey(null);
        storage.setHmacKey(null);

        TermiusStorage.getInstance().setAuthToken(null);

        ShortcutsDefaultsSeeder.seedDefaults(true);
        TermiusStorage.getInstance().clearUserData();
        clearSecureValues();

        FirebaseAuth.getInstance().signOut();

        TermiusStorage.getInstance().getPreferences().edit()
                .remove("last_sync_datetime")
                .remove("sync_in_progress")
                .remove("SA_SERV_TIME")
                .remove("key_account_now")
                .remove("key_account_user_type")
                .remove("key_user_account_period_from")
                .remove("key_user_account_period_until")
                .remove("TermiusStorage.TrialValidUntil")
                .remove("unauthorized_request")
                .remove("key_is_team_owner")
                .remove("Last Synced Time for bulk")
                .remove("key_is_user_profile_received")
                .remove("IS_TRIAL_PROMO_SHOWED")
                .remove("LastOpenedFragment")
                .remove("key_current_plan_type")
                .remove("is_need_resend_fcm_push_token")
                .putBoolean("is_widget_enabled", false)
                .putBoolean("use_lock_pattern", false)
                .remove("team_landing_menu_banner_dismissed")
                .remove("user_profile_user_id")
                .remove("feature_toggle_encryption_schema")
                .remove("pin_code_time")
                .apply();

        if (accountExperiment.equals("AccountIsRequired")) {
            TermiusStorage.getInstance().getPreferences().edit().remove(WelcomeActivity.onboardingFlag).apply();
        }

        TermiusStorage.getInstance().setInitialSyncDone(false);
        TermiusStorage.getInstance().setBulkSyncDone(false);
        TermiusStorage.getInstance().getTeamSubscriptionState().setValue((Boolean) null);

        AnalyticsTracker.getInstance().reset();
    }

    /**
     * Snippets and port-knocking entries share this step. Like every table in this class, they are
     * cleared by calling remove with null.
     */
    private static void removeKeyItems() {
        AdapterRegistry.getInstance().getSnippetDBAdapter().remove(null);
        AdapterRegistry.getInstance().getPortKnockingDBAdapter().remove(null);
    }

    /**
     * Tags and the tag-host links are removed together.
     */
    private static void removeTagItems() {
        AdapterRegistry.getInstance().getTagDBAdapter().remove(null);
        AdapterRegistry.getInstance().getTagHostDBAdapter().remove(null);
    }

    /**
     * Removes rules, groups, hosts, chain hosts, SSH and Telnet configs, identities,
     * last-connection records with their cache, and proxies. It then sends a local refresh
     * broadcast to receivers registered for that action.
     */
    private static void removeConnectionItems(Context context) {
        AdapterRegistry.getInstance().getPFRulesDBAdapter().remove(null);
        AdapterRegistry.getInstance().getGroupDBAdapter().remove(null);
        AdapterRegistry.getInstance().getHostsDBAdapter().remove(null);
        AdapterRegistry.getInstance().getChainHostsDBAdapter().remove(null);
        AdapterRegistry.getInstance().getSshConfigDBAdapter().remove(null);
        AdapterRegistry.getInstance().getTelnetConfigDBAdapter().remove(null);
        AdapterRegistry.getInstance().getIdentityDBAdapter().remove(null);
        AdapterRegistry.getInstance().getIdentityDBAdapter().remove(null);
        AdapterRegistry.getInstance().getIdentityDBAdapter().remove(null);
        AdapterRegistry.getInstance().getLastConnectionDBAdapter().remove(null);
        AdapterRegistry.getInstance().getLastConnectionCacheDBAdapter().remove(null);
        AdapterRegistry.getInstance().getProxyDBAdapter().remove(null);

        Intent resultIntent = new Intent("com.valmenex.gloria.SA_REFRESH_CONNECTIONS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
    }

    /**
     * After the SSH key table is cleared, a local broadcast goes to receivers registered for the
     * SSH key refresh action.
     */
    private static void removeSshKeyItems(Context context) {
        AdapterRegistry.getInstance().getSshKeyDBAdapter().remove(null);

        Intent resultIntent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
    }

    /**
     * Only clears the known hosts file through AdapterRegistry; the known-hosts table is cleared
     * separately by removeKnownHosts.
     */
    private static void initAppComponent() {
        AdapterRegistry.clearKnownHostsFile();
    }

    private static void removeKnownHosts() {
        AdapterRegistry.getInstance().getKnownHostsDBAdapter().remove(null);
    }

    /**
     * Entry keys are hex strings passed to SecureStorage as they are. Nineteen entries are
     * removed, and six are overwritten with fixed or freshly computed values instead of being
     * removed.
     */
    private static void clearSecureValues() {
        SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
        storage.remove("72656D6F74655F7365637265745F6B6579");
        storage.remove("72656D6F74655F686D61635F7365637265745F6B6579");

        storage.remove("6170695F617574686F72697A6174696F6E");
        storage.remove("6170695F757365726E616D65");
        storage.remove("6170695F73616C74");
        storage.remove("6170695F686D61635F73616C74");

        // Lock settings are reset to their disabled markers
        storage.put("709F710E0E866C56594C4DA715362B14321E3AE664C9", CryptoHelper.hashSecret(
                "disabled_pin_code").getBytes(kotlin.text.Charsets.UTF_8));
        // This marker and the one above use the same keys and hashes that LockStateChecker builds,
        // so its Arrays.equals comparison with the marker matches after sign-out.
        storage.put("70696E5F73637265656E5F6C6F636B5F636F6465", CryptoHelper.hashPattern(
                "disabled_lock_pattern").getBytes(kotlin.text.Charsets.UTF_8));
        // Stores the current time in milliseconds as decimal text in UTF-8.
        storage.put("6170705F756E6C6F636B5F74696D65", String.valueOf(System
                .currentTimeMillis()).getBytes(kotlin.text.Charsets.UTF_8));
        storage.put("70696E5F636F64655F74696D65", "5".getBytes(kotlin.text.Charsets.UTF_8));
        // Both entries are written as SaltedValue output for false, each salted with its own key
        // string.
        storage.put("6170705F6C6F636B6564", SaltedValue.saltedValue(false,
                "6170705F6C6F636B6564").getBytes(kotlin.text.Charsets.UTF_8));
        storage.put("7573655F746F7563685F6964", SaltedValue.saltedValue(false,
                "7573655F746F7563685F6964").getBytes(kotlin.text.Charsets.UTF_8));

        storage.remove("6177735F6163636573735F6B6579");
        storage.remove("6177735F7365637265745F6B6579");
        storage.remove("6177735F73335F6275636B65745F6E616D65");
        storage.remove("6177735F73335F726567696F6E5F6E616D65");

        storage.remove("66636D5F707573685F746F6B656E");

        storage.remove("706572736F6E616C5F72656D6F74655F656E6372797074696F6E5F6B6579");
        storage.remove("706572736F6E616C5F707269766174655F6B6579");
        storage.remove("706572736F6E616C5F7075626C69635F6B6579");
        storage.remove("706572736F6E616C5F7075626C69635F6B65795F656E63727970746564");

        storage.remove("7465616D5F72656D6F74655F656E6372797074696F6E5F6B6579");
        storage.remove("7465616D5F6F776E65725F7075626C69635F6B6579");
        storage.remove("7465616D5F696E666F5F6E616D65");
        storage.remove("7465616D5F696E666F5F6F776E6572");
    }
}
