/*
 * Turns each account or sync request into an intent for SyncIntentService. The action string names
 * the request and the extras carry its model. Every such intent also carries one shared
 * ResultReceiver, plus the stored API key when there is one. The receiver runs on the main thread
 * and passes each result to all registered listeners, so a listener hears the results of every
 * request made through this helper. History requests go to HistorySyncService with neither
 * receiver nor key, while generateKeys and calcUnsyncedDataCount work locally without the service.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.api.KeyStoredListener;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeEmailModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the account and sync requests: each one is an intent to SyncIntentService (history ones
 * to HistorySyncService) that carries the stored API key and a result receiver, whose results go
 * to every listener added here.
 */
public class SyncServiceHelper {

    private final Context mContext;
    /**
     * Copy-on-write lets a listener add or remove itself inside onServiceCallback: the loop in
     * onReceiveResult iterates a snapshot and throws no ConcurrentModificationException.
     */
    private final List<SyncCallbackResultReceiver> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so results sent from another thread reach listeners on the main
     * thread; one instance serves all requests, so listeners must tell results apart by resultCode
     * and data.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            for (SyncCallbackResultReceiver listener : mListeners) {
                listener.onServiceCallback(resultCode, resultData);
            }
        }
    };

    public SyncServiceHelper(Context context) {
        mContext = context;
    }

    /**
     * Whether keys and identities go to the server; on unless the user turned it off.
     */
    public static boolean isIdentitySynced() {
        // Reads the user's switch from the stored preferences; when it was never set, the default
        // true applies.
        return TermiusStorage.getInstance().getPreferences().getBoolean(
                TermiusApplication.getTermiusAppContext().getString(R.string.settings_key_sync_identities), true);
    }

    public void addListener(SyncCallbackResultReceiver listener) {
        // Checked by equals, so adding the same listener twice still gives one callback per
        // result.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SyncCallbackResultReceiver listener) {
        mListeners.remove(listener);
    }

    private void startSync(String action, Bundle extras) {
        Intent intent = new Intent(mContext, SyncIntentService.class);
        intent.setAction(action);
        intent.putExtras(extras);
        // Attached under "bundle_result_receiver" on every request, so any result sent back
        // through it reaches all listeners.
        intent.putExtra("bundle_result_receiver", mResultReceiver);
        ApiKey apiKey = TermiusStorage.getInstance().getApiKey();
        // When no key is stored, the extra is left out rather than set to null.
        if (apiKey != null) {
            intent.putExtra("bundle_api_key", apiKey);
        }
        mContext.startService(intent);
    }

    /**
     * Requests with no model of their own still carry the receiver and key added above.
     */
    private void startSync(String action) {
        startSync(action, new Bundle());
    }

    public void startExperimentalLogin(UserAuthModel userAuthModel) {
        Bundle bundle = new Bundle();
        // The model is stored under its class name, which is the key the reader of the intent must
        // use.
        bundle.putParcelable(UserAuthModel.class.getName(), userAuthModel);
        startSync("action_login", bundle);
    }

    public void startExperimentalReLogin(UserAuthModel userAuthModel) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(UserAuthModel.class.getName(), userAuthModel);
        startSync("action_relogin", bundle);
    }

    public void startTeamMembershipChecking(UserAuthModel userAuthModel) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(UserAuthModel.class.getName(), userAuthModel);
        startSync("action_check_team_membership", bundle);
    }

    public void startExperimentalLogout() {
        startSync("action_logout");
    }

    public void migrateAPI(MigrationDeviceModel migrationDeviceModel) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(MigrationDeviceModel.class.getName(), migrationDeviceModel);
        startSync("action_api_migration", bundle);
    }

    public void checkUserName(String username) {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_username", username);
        startSync("action_check_username", bundle);
    }

    public void registration(User user) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_user_object", user);
        startSync("action_registration", bundle);
    }

    /**
     * After a login answer: keeps the server's key under the account's login, marks the user
     * logged in and derives the data keys from the password. The listener hears when the keys are
     * stored, failCallback when they could not be made.
     */
    public void generateKeys(KeyStoredListener listener, EncryptionHelper.FailCallback failCallback,
                             Bundle data, String login, String password) {
        // The bundle must hold an ApiKey under "bundle_api_key"; otherwise getParcelable returns
        // null and setUsername throws.
        ApiKey apiKey = data.getParcelable("bundle_api_key");
        apiKey.setUsername(login);
        // The key and the logged-in flag are saved before derivation starts, so they stay set even
        // if failCallback is called later.
        TermiusStorage.getInstance().setApiKey(apiKey);
        TermiusStorage.getInstance().setLoggedIn(true);
        new EncryptionHelper().generateEncryption(apiKey, password, listener, failCallback);
    }

    /**
     * Hands a store purchase (its token and sku) to the sync service to link it to the account.
     */
    public void updateSubscription(Context context, String token, String sku) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_restore_subscription",
                new RestoreSubscription("android", token, sku, null, context.getPackageName()));
        startSync("action_update_subscription", bundle);
    }

    public void registrationForTrial(User user, boolean sendSyncEmail) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_user_object", user);
        bundle.putBoolean("send_sync_email", sendSyncEmail);
        startSync("action_registration_for_trial", bundle);
    }

    public void resetPassword(String email) {
        Bundle bundle = new Bundle();
        // Only the email is known here, wrapped in a User under the same key that registration
        // uses.
        bundle.putParcelable("bundle_user_object", new User(email));
        startSync("action_reset_password", bundle);
    }

    public void requestChangeEmail(ChangeEmailModel changeEmailModel) {
        Bundle bundle = new Bundle();
        // The change-email model travels under the user object key, not a key of its own.
        bundle.putParcelable("bundle_user_object", changeEmailModel);
        startSync("action_change_email", bundle);
    }

    public void requestVerifyEmail() {
        startSync("action_verify_email");
    }

    public void startChangePassword(ChangePasswordModel model) {
        Bundle bundle = new Bundle();
        // Sent as a JSON string built by Gson rather than as a Parcelable.
        bundle.putString("bundle_change_password_object", new Gson().toJson(model));
        startSync("action_change_password", bundle);
    }

    public void regenerateCryptoSpec() {
        startSync("action_regenerate_crypto_specs");
    }

    public void putSettings(SASettings settings) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_sa_settings", settings);
        startSync("action_put_settings", bundle);
    }

    public void getUserProfile() {
        startSync("action_get_user_profile");
    }

    public void activateDevice() {
        startSync("action_activate_current_mobile_device");
    }

    /**
     * Uploads local changes and merges what the server answers.
     */
    public void startFullSync() {
        startSync("action_full_sync");
    }

    /**
     * Refreshes the account, then uploads local changes while the account may sync.
     */
    public void startProfileAndBulkSync() {
        startSync("action_full_profile_bulk_sync");
    }

    /**
     * Removes the synced local data and downloads it all again.
     */
    public void reloadAllData(boolean ignoreShared) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ignore_shared", ignoreShared);
        startSync("action_reload_all_data", bundle);
    }

    public void retrieveAllHistory() {
        startSync("action_retrieve_all_history");
    }

    public void startHistorySend() {
        Intent intent = new Intent(mContext, HistorySyncService.class);
        // Neither the shared receiver nor the API key is attached, so listeners of this helper
        // hear nothing from history requests.
        intent.setAction(HistorySyncService.HISTORY_SEND_ACTION);
        mContext.startService(intent);
    }

    /**
     * Loads one history page from the server; null limit or offset takes the default.
     */
    public void startHistorySync(Integer limit, Integer offset) {
        // Unlike startHistorySend, no action is set on this intent.
        Intent intent = new Intent(mContext, HistorySyncService.class);
        // An absent extra, not a null one, is what lets the service apply its own default.
        if (limit != null) {
            intent.putExtra(HistorySyncService.HISTORY_LIMIT, limit);
        }
        if (offset != null) {
            intent.putExtra(HistorySyncService.HISTORY_OFFSET, offset);
        }
        mContext.startService(intent);
    }

    /**
     * Sends the deletions of history entries (already marked deleted here) to the server.
     */
    public void deleteAllHistory() {
        // Does nothing beyond startHistorySend.
        startHistorySend();
    }

    /**
     * Local items not yet on the server: added, changed or deleted since the last sync.
     */
    public int calcUnsyncedDataCount() {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // Fifteen tables in all; a table left out of this array is not counted.
        DbAdapterAbstract[] adapters = {registry.getHostsDBAdapter(), registry.getGroupDBAdapter(),
                registry.getSshConfigDBAdapter(), registry.getTelnetConfigDBAdapter(),
                registry.getIdentityDBAdapter(), registry.getSshKeyDBAdapter(), registry.getTagDBAdapter(),
                registry.getTagHostDBAdapter(), registry.getSnippetDBAdapter(),
                registry.getSnippetHostDBAdapter(), registry.getProxyDBAdapter(),
                registry.getPortKnockingDBAdapter(), registry.getPFRulesDBAdapter(),
                registry.getKnownHostsDBAdapter(), registry.getChainHostsDBAdapter()};
        int count = 0;
        for (DbAdapterAbstract adapter : adapters) {
            // Counts the rows in each table whose status is anything other than 0 and adds them
            // up; e.g. 2 hosts with status 1 and 1 tag with status 2 give 3.
            count += adapter.getItemCount("status != 0");
        }
        return count;
    }
}
