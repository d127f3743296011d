/*
 * Runs account, device, history and data-sync requests on the IntentService worker thread. Each
 * intent's action string picks one handler, which makes blocking Retrofit calls and sends the HTTP
 * status, plus a result bundle, to the caller's ResultReceiver. onHandleIntent sets the per-intent
 * fields (receiver, action, API key) before any handler runs, and the handlers read them from
 * there. Bulk and device handlers raise a shared "sync_in_progress" preference, mirrored in an
 * observable state, and lower it when they finish or stop early. A refreshed profile can go on to
 * fetch settings and then start a first full bulk download. The "unauthorized_request" preference,
 * set when team keys are missing, blocks every action except relogin.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.migration.ExperimentHelper;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.keystorage2.ApiKeyStorage;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.notifications.PushServices;
import com.server.auditor.ssh.client.notifications.PushServicesFactory;
import com.server.auditor.ssh.client.synchronization.api.adapters.UnauthorizedApiResponseEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameResponse;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryRemote;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthResponseModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.BulkAccountResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeEmailModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.IsTeamMemberResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserTrial;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.CheckUsernameBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.RegistrationBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.TrialRegistrationBadRequest;
import com.server.auditor.ssh.client.synchronization.api.request.DeviceChangeStatus;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

public class SyncIntentService extends IntentService {

    /**
     * Worker thread name that the no-argument constructor passes to IntentService.
     */
    private static final String sNameSyncIntentService = "SyncIntentService";
    /**
     * Fallback message for the username check when the server gives no error body, or one that
     * converts to null.
     */
    private static final String DEFAULT_BAD_REQUEST_MESSAGE = "Enter a valid email address.";

    /**
     * Loaded once in onCreate and then shared by every handler for sync flags, timestamps and
     * account values.
     */
    private AppPreferences mSharedPreferences;
    /**
     * Taken again from each intent and may be null, so every handler checks it before sending.
     */
    private ResultReceiver mResultReceiver;
    private String mAction;
    /**
     * Replaced only when the intent bundle carries "bundle_api_key". Otherwise this instance keeps
     * the key from an earlier intent, or null if it never received one.
     */
    private ApiKey mApiKey;

    public enum MergeType {
        FirstMerge,
        DefaultMerge
    }

    /**
     * The platform creates the service through this no-argument constructor, which names the
     * worker thread.
     */
    public SyncIntentService() {
        super(sNameSyncIntentService);
    }

    public SyncIntentService(String name) {
        super(name);
    }

    /**
     * A newly created service has no sync running yet. So a "sync_in_progress" flag left true in
     * preferences is reset there and in the observable state, which keeps the two in step.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreferences = TermiusStorage.getInstance().getPreferences();
        if (TermiusStorage.getInstance().getPreferences().getBoolean("sync_in_progress", false)) {
            TermiusStorage.getInstance().getPreferences().edit()
                    .putBoolean("sync_in_progress", false).apply();
            TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
        }
        timber.log.Timber.d("onCreate", new Object[0]);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        timber.log.Timber.d("onHandleIntent", new Object[0]);
        // Every handler reads its inputs from the intent extras. An intent without extras is
        // dropped without telling any receiver.
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }
        if (bundle == null) {
            timber.log.Timber.e("Bundle is null");
            return;
        }
        mResultReceiver = intent.getParcelableExtra("bundle_result_receiver");
        mAction = intent.getAction();

        // When the device is offline, or the unauthorized flag is set and the action is not
        // relogin, no request is made. The receiver gets -1 with the action name. Relogin is the
        // only action that still gets through after the flag is set.
        boolean noNetwork = !ConnectionUtils.isNetworkConnected(this);
        boolean configRequestWhenDontAuth = mSharedPreferences.getBoolean("unauthorized_request", false) && !mAction.equals("action_relogin");
        if (noNetwork || configRequestWhenDontAuth) {
            if (mResultReceiver != null) {
                bundle.putString("bundle_action", mAction);
                mResultReceiver.send(-1, bundle);
            }
            return;
        }
        if (bundle.containsKey("bundle_api_key")) {
            mApiKey = bundle.getParcelable("bundle_api_key");
        }
        // The action is matched against fixed strings. An action that matches none of them does
        // nothing and sends no reply.
        try {
            if (mAction.equals("action_check_team_membership")) {
                checkTeamMembership(bundle);
            } else if (mAction.equals("action_login") || mAction.equals("action_relogin")) {
                experimentalAuth(bundle);
            } else if (mAction.equals("action_logout")) {
                experimentalLogout();
            } else if (mAction.equals("action_api_migration")) {
                migrationAPI(bundle);
            } else if (mAction.equals("action_cancel_request")) {
                cancelRequest(bundle);
            } else if (mAction.equals("action_check_username")) {
                restCheckUsername(bundle);
            } else if (mAction.equals("action_registration")) {
                restRegistration(bundle);
            } else if (mAction.equals("action_registration_for_trial")) {
                restTrialRegistration(bundle);
            } else if (mAction.equals("action_get_user_profile")) {
                restGetUserProfile();
            } else if (mAction.equals("action_full_profile_bulk_sync")) {
                // The profile is fetched first so its status can decide whether uploading is
                // allowed. For example, a 401 gives isNetworkTrouble true, so no upload happens.
                // In pro mode the flag is lowered and 401 goes to the receiver, or, with no
                // receiver, an UnauthorizedApiResponseEvent is posted. Outside pro mode nothing is
                // reported at all.
                int result = restGetUserProfile();
                boolean isNetworkTrouble = result < HttpURLConnection.HTTP_OK || result >= HttpURLConnection.HTTP_MULT_CHOICE;
                boolean wrongConfig = !TermiusStorage.getInstance().isProMode() || mSharedPreferences.getBoolean("unauthorized_request", false);
                if (isNetworkTrouble || wrongConfig) {
                    if (TermiusStorage.getInstance().isProMode()) {
                        mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
                        TermiusStorage.getInstance().getSyncInProgressState().setValue(false);

                        if (mResultReceiver != null) {
                            bundle.putString("bundle_action", mAction);
                            mResultReceiver.send(result, bundle);
                        } else if (result == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            EventBusHolder.getEventBus().post(new UnauthorizedApiResponseEvent());
                        }
                    }
                } else {
                    // Reached only for a 2xx profile status in pro mode with no pending
                    // unauthorized flag.
                    restSendBulkPut(bundle);
                }
            } else if (mAction.equals("action_activate_current_mobile_device") || mAction.equals("action_deactivate_current_mobile_device")) {
                restSendDevice(mAction, bundle);
            } else if (mAction.equals("action_activate_current_mobile_device_only")) {
                restSendDeviceOnly(mAction);
            } else if (mAction.equals("action_change_password")) {
                restChangePassword(bundle);
            } else if (mAction.equals("action_reset_password")) {
                restResetPassword(bundle);
            } else if (mAction.equals("action_get_bulk_with_last_synced")) {
                // Server settings must load and apply before the delta download. If they don't, no
                // download happens and no reply is sent.
                boolean settingsIsLoad = restGetSettings();
                if (settingsIsLoad) {
                    restSendBulkGetWithLastSynced(bundle);
                }
            } else if (mAction.equals("action_first_sync")) {
                restStartFirstSync(bundle);
            } else if (mAction.equals("action_full_sync")) {
                restSendBulkPut(bundle);
            } else if (mAction.equals("action_reload_all_data")) {
                restReloadAllData(bundle);
            } else if (mAction.equals("action_verify_email")) {
                restVerifyEmail(bundle);
            } else if (mAction.equals("action_change_email")) {
                restChangeEmail(bundle);
            } else if (mAction.equals("action_put_settings")) {
                restPutSettings(bundle);
            } else if (mAction.equals("action_regenerate_crypto_specs")) {
                restRegenerateCryptoSpecs(bundle);
            } else if (mAction.equals("action_key_exchange")) {
                restTeamMemberKeyExchange(bundle);
            } else if (mAction.equals("action_retrieve_all_history")) {
                startLoadingHistory(null, null, bundle);
            } else if (mAction.equals("action_update_subscription")) {
                restUpdateSubscription(bundle);
            }
        } catch (IOException e) {
            if (ConnectionUtils.isNetworkConnected(this)) {
                Crashlytics.logException(e);
            }
            if (mResultReceiver != null) {
                bundle.putString("bundle_action", mAction);
                mResultReceiver.send(-1, bundle);
            }
        }
    }

    /**
     * Sends the UserAuthModel from the bundle to the team-membership endpoint without an API key.
     * The membership flag and the unsynced-data count go into the bundle only when a body was
     * parsed. A failed call puts the raw error body text there instead.
     */
    private void checkTeamMembership(Bundle bundle) throws IOException {
        UserAuthModel userAuthModel = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel");
        // Counted before the network call, so the number reflects local data at the time of the
        // request.
        int unsyncedDataCount = AdapterRegistry.getInstance().getSyncServiceHelper().calcUnsyncedDataCount();
        Response<IsTeamMemberResponse> response = RetrofitHelper.getRegularSyncRestInterface()
                .isTeamMember(userAuthModel)
                .execute();
        int statusCode = response.code();
        IsTeamMemberResponse teamMemberResponse = null;
        if (response.isSuccessful() && response.body() != null) {
            teamMemberResponse = response.body();
        } else if (response.errorBody() != null) {
            bundle.putString("bundle_error_body", response.errorBody().string());
        }
        if (teamMemberResponse != null) {
            bundle.putBoolean("bundle_is_team_member", teamMemberResponse.isTeamMember());
            bundle.putInt("bundle_unsynced_data_count", unsyncedDataCount);
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(statusCode, bundle);
        }
    }

    /**
     * Registers the device through the older authenticated interface, using the current API key
     * and the push token fetched just now. On success the returned key overwrites "bundle_api_key"
     * in the same bundle the caller sent. On failure the error body text is returned instead.
     */
    private void migrationAPI(Bundle bundle) throws IOException {
        PushServices pushServices = PushServicesFactory.create(this);
        MigrationDeviceModel mobileDevice = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel");
        mobileDevice.setPushToken(pushServices.getToken());
        Response<AuthResponseModel> response = RetrofitHelper.getOldAuthSyncRestInterface(mApiKey)
                .registerDevice(mobileDevice)
                .execute();
        if (response.isSuccessful() && response.body() != null) {
            bundle.putParcelable("bundle_api_key", response.body().getApiKey());
        } else {
            bundle.putString("bundle_error_body", response.errorBody().string());
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Posts the ChangeEmailModel with the current API key. The request is always sent, but the
     * error body is read and the result reported only when a receiver is present.
     */
    private void restChangeEmail(Bundle bundle) throws IOException {
        ChangeEmailModel user = bundle.getParcelable("bundle_user_object");
        Response<Void> response = RetrofitHelper
                .getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey).postChangeEmail(user).execute();
        if (mResultReceiver != null) {
            if (!response.isSuccessful()) {
                bundle.putString("bundle_error_body", response.errorBody().string());
            }
            bundle.putBoolean("is_successful", response.isSuccessful());
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * A null username is sent as an empty string. There are three outcomes. Success puts the
     * server's boolean into "bundle_result". An error with a body is converted with Retrofit's
     * converter, and its username error is used as the message. Any other case uses the default
     * message.
     */
    private void restCheckUsername(Bundle bundle) throws IOException {
        String username = bundle.getString("bundle_username");
        CheckUsernameModel checkUsernameModel = new CheckUsernameModel(username == null ? "" : username);
        Response response =
                RetrofitHelper.getRegularSyncRestInterface()
                        .checkUserName(checkUsernameModel)
                        .execute();
        // The response is declared raw, so the body has to be cast to CheckUsernameResponse.
        if (response.isSuccessful() && response.body() != null) {
            bundle.putBoolean("bundle_result", ((CheckUsernameResponse) response.body()).getResult());
        } else if (!response.isSuccessful() && response.errorBody() != null) {
            Converter<ResponseBody, CheckUsernameBadRequest> errorConverter =
                    RetrofitHelper.getRetrofit().responseBodyConverter(
                            CheckUsernameBadRequest.class, new Annotation[0]);
            CheckUsernameBadRequest badRequestResponse = errorConverter.convert(response.errorBody());
            // If the converter returns null, the default message is used, the same as when there
            // is no error body.
            if (badRequestResponse != null) {
                bundle.putString("bundle_result_message", badRequestResponse.getUsernameError());
            } else {
                bundle.putString("bundle_result_message", DEFAULT_BAD_REQUEST_MESSAGE);
            }
        } else {
            bundle.putString("bundle_result_message", DEFAULT_BAD_REQUEST_MESSAGE);
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Posts a new user without authentication. On success only the status code is returned. A
     * failed call with a body returns the parsed error model as a parcelable, plus its username
     * error as the message.
     */
    private void restRegistration(Bundle bundle) throws IOException {
        User user = bundle.getParcelable("bundle_user_object");
        Response response =
                RetrofitHelper.getRegularSyncRestInterface()
                        .postUser(user)
                        .execute();
        if (!response.isSuccessful() && response.errorBody() != null) {
            Converter<ResponseBody, RegistrationBadRequest> errorConverter =
                    RetrofitHelper.getRetrofit().responseBodyConverter(
                            RegistrationBadRequest.class, new Annotation[0]);
            RegistrationBadRequest badRequestResponse = errorConverter.convert(response.errorBody());
            if (badRequestResponse != null) {
                bundle.putParcelable("bundle_result",
                        badRequestResponse);
                bundle.putString("bundle_result_message",
                        badRequestResponse.getUsernameError());
            }
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * The trial request is built from the user's username, both password fields and the
     * "send_sync_email" flag. The bundle must therefore hold a non-null user object.
     */
    private void restTrialRegistration(Bundle bundle) throws IOException {
        User user = bundle.getParcelable("bundle_user_object");
        boolean sendSyncEmail = bundle.getBoolean("send_sync_email");
        UserTrial userTrial = new UserTrial(user.getUsername(), user.getPassword1(),
                user.getPassword2(), sendSyncEmail);
        Response response =
                RetrofitHelper.getRegularSyncRestInterface()
                        .postTrialUser(userTrial)
                        .execute();
        // Error handling mirrors full registration but parses the trial-specific error model.
        if (!response.isSuccessful() && response.errorBody() != null) {
            Converter<ResponseBody, TrialRegistrationBadRequest> errorConverter =
                    RetrofitHelper.getRetrofit().responseBodyConverter(
                            TrialRegistrationBadRequest.class, new Annotation[0]);
            TrialRegistrationBadRequest badRequestResponse = errorConverter.convert(response.errorBody());
            if (badRequestResponse != null) {
                bundle.putParcelable("bundle_result",
                        badRequestResponse);
                bundle.putString("bundle_result_message",
                        badRequestResponse.getUsernameError());
            }
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Only the status code comes back. The response has no body type.
     */
    private void restResetPassword(Bundle bundle) throws IOException {
        User user = bundle.getParcelable("bundle_user_object");
        Response<Void> response =
                RetrofitHelper.getRegularSyncRestInterface()
                        .postPasswordReset(user)
                        .execute();
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * An authenticated request for email confirmation. The caller learns the outcome only from the
     * status code.
     */
    private void restVerifyEmail(Bundle bundle) throws IOException {
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey)
                .getEmailConfirmation()
                .execute();
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * The password-change model arrives as a JSON string and is parsed with Gson here. A
     * successful call returns a new ApiKey in "bundle_api_key", which the caller is expected to
     * store.
     */
    private void restChangePassword(Bundle bundle) throws IOException {
        String changePasswordJson = bundle.getString("bundle_change_password_object");
        ChangePasswordModel user = new Gson().fromJson(changePasswordJson, ChangePasswordModel.class);
        Response<ApiKey> response = RetrofitHelper
                .getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey).postUserChangePassword(user).execute();
        if (mResultReceiver != null) {
            if (response.isSuccessful()) {
                bundle.putParcelable("bundle_api_key", response.body());
            } else {
                bundle.putString("bundle_error_body", response.errorBody().string());
            }
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Links a store purchase to the account; the plan screens hear the outcome as an event.
     */
    private void restUpdateSubscription(Bundle bundle) throws IOException {
        // No ResultReceiver is used here. A failure event carries the server's error body text.
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey)
                .postSubscription((RestoreSubscription) bundle.getParcelable("bundle_restore_subscription")).execute();
        if (response.isSuccessful()) {
            EventBusHolder.getEventBus().post(new SubscriptionRestoredEvent());
        } else {
            EventBusHolder.getEventBus().post(new SubscriptionNotRestoredEvent(response.errorBody().string()));
        }
    }

    /**
     * Without an API key no request is made and no reply is sent.
     */
    private void restPutSettings(Bundle bundle) throws IOException {
        if (mApiKey != null) {
            Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey)
                    .putSettings((SASettings) bundle.getParcelable("bundle_sa_settings"))
                    .execute();
            if (mResultReceiver != null) {
                bundle.putString("bundle_action", mAction);
                mResultReceiver.send(response.code(), bundle);
            }
        }
    }

    /**
     * On success the new salt and HMAC salt are written onto the key held in app storage, not onto
     * mApiKey, and that key is saved again. The receiver gets the status code whether or not the
     * call succeeded.
     */
    private void restRegenerateCryptoSpecs(Bundle bundle) throws IOException {
        Response<CryptoSpec> response = RetrofitHelper
                .getAuthSyncRestInterface(mApiKey)
                .getCryptoRegenerate()
                .execute();
        if (response.isSuccessful() && response.body() != null) {
            CryptoSpec spec = response.body();
            SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
            ApiKey newApiKey = TermiusStorage.getInstance().getApiKey();
            newApiKey.setBase64Salt(spec.getBase64Salt());
            newApiKey.setBase64HmacSalt(spec.getBase64HMacSalt());
            ApiKeyStorage.INSTANCE.saveApiKey(storage, newApiKey);
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Loads command history one page at a time by calling itself for each next page. The first
     * call passes null limit and offset so the server picks the page size. The page model's values
     * are used after that.
     */
    private void startLoadingHistory(final Integer limit, final Integer offset, Bundle bundle) throws IOException {
        Integer limitMutable = limit;
        Integer offsetMutable = offset;

        // The cipher decrypts each remote command. An empty result skips the entry.
        LegacyStringCipher cipher = new LegacyStringCipher(new EncryptionHelper());

        if (mApiKey != null) {
            Response<HistoryPageResponse> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey)
                    .getHistoryPaginated(limit, offset)
                    .execute();
            if (response.isSuccessful()) {
                // Called with null on the cache adapter for every successful page, before that
                // page's entries are added to the main last-connection table.
                AdapterRegistry.getInstance().getLastConnectionCacheDBAdapter().remove(null);
                HistoryPageResponse historyPage = response.body();
                List<HistoryRemote> historyItems = historyPage.getObjects();
                JsonParser jsonParser = new JsonParser();
                Gson gson = new Gson();
                for (HistoryRemote history : historyItems) {
                    String decryptedCommand = cipher.decrypt(history.getCommand());
                    if (!TextUtils.isEmpty(decryptedCommand)) {
                        LastConnectionDbModel lastConnection = null;
                        // A decrypted command must be a JSON object. Only entries with
                        // "version_code" 1 become rows. Entries with no version code are skipped
                        // like other versions.
                        JsonObject commandJson = jsonParser.parse(decryptedCommand).getAsJsonObject();
                        //parse and convert command here
                        if (commandJson.has("version_code")) {
                            switch (commandJson.get("version_code").getAsInt()) {
                                case 1:
                                    HistoryApiModel historyModel = gson.fromJson(commandJson, HistoryApiModel.class);
                                    if (historyModel != null) {
                                        lastConnection = new LastConnectionDbModel(historyModel);
                                    }
                                    break;
                                default:
                                    //commands of other versions are ignored
                                    break;
                            }
                        }

                        if (lastConnection != null) {
                            // Each restored row gets server id -1, the device id of the remote
                            // entry and status 1 before it is added.
                            lastConnection.setIdOnServer(-1L);
                            lastConnection.setDeviceId(history.getDevice().getId());
                            lastConnection.setStatus(1);
                            AdapterRegistry.getInstance().getLastConnectionDBAdapter().add(lastConnection);
                        }
                    }
                }

                // Fills in the page size and position the server chose when the caller passed
                // none.
                if (limitMutable == null) {
                    limitMutable = historyPage.getPageModel().getLimit();
                }
                if (offsetMutable == null) {
                    offsetMutable = historyPage.getPageModel().getOffset();
                }
                int totalCount = historyPage.getPageModel().getTotalCount();

                // A page is followed by another while the server gives a next link or limit plus
                // offset is below the total. Example: limit 50, total 120. Offset 0 gives 50 <
                // 120, so offset 50 loads. That gives 100 < 120, so offset 100 loads. 150 is not
                // below 120, so with no next link the chain stops there.
                if (historyPage.getPageModel().getNext() != null || limitMutable + offsetMutable < totalCount) {
                    startLoadingHistory(limitMutable, offsetMutable + limitMutable, bundle);
                    timber.log.Timber.d("histsync offset %d", offsetMutable + limitMutable);
                    // the last loaded page reports the result
                    return;
                } else {
                    timber.log.Timber.d("histsync done", new Object[0]);
                }
            }
            // Only the deepest call sends a reply, because each recursing call returns early. A
            // failed page replies with that page's status and loads no more.
            if (mResultReceiver != null) {
                bundle.putString("bundle_action", mAction);
                mResultReceiver.send(response.code(), bundle);
            }
        }
    }

    /**
     * Raises the in-progress flag, then starts a full download under the action name
     * "action_get_first_bulk". sendBulkGet lowers the flag when its request completes.
     */
    private void restStartFirstSync(Bundle bundle) throws IOException {
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        TermiusStorage.getInstance().getSyncInProgressState().setValue(true);
        sendBulkGet("action_get_first_bulk", bundle);
    }

    /**
     * Does nothing unless the user is logged in. With no API key it returns without a reply.
     */
    private void sendBulkGet(String action, Bundle resultBundle) throws IOException {
        if (TermiusStorage.getInstance().isLoggedIn()) {
            if (mApiKey == null) {
                return;
            }

            EncryptionHelper encryptionHelper = new EncryptionHelper();
            // Team mode counts as on only when both stored team entries decode to non-empty UTF-8
            // text. Missing entries default to empty bytes, which means off.
            String myTeamName = new String(TermiusStorage.getInstance().getSecureStorage().get("7465616D5F696E666F5F6E616D65", new byte[]{}), kotlin.text.Charsets.UTF_8);
            String myTeamOwner = new String(TermiusStorage.getInstance().getSecureStorage().get("7465616D5F696E666F5F6F776E6572", new byte[]{}), kotlin.text.Charsets.UTF_8);
            boolean teamModeIsActivated = !TextUtils.isEmpty(myTeamName) && !TextUtils.isEmpty(myTeamOwner);
            if (teamModeIsActivated) {
                encryptionHelper.getKeyPair();
                // In team mode a pending unauthorized flag ends the sync before any request. The
                // flag is lowered and 401 is reported.
                boolean pendingKeyExchangeShouldBeFinished = mSharedPreferences.getBoolean("unauthorized_request", false);
                if (pendingKeyExchangeShouldBeFinished) {
                    mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
                    TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
                    if (mResultReceiver != null) {
                        resultBundle.putString("bundle_action", mAction);
                        mResultReceiver.send(401, resultBundle);
                    }
                    return;
                }
            }

            int statusCode;
            // Passes no last-synced time, unlike the delta path, which sends its stored timestamp.
            Response<BulkModelFullData> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).fullDataLastSynced(null).execute();
            // The reply's status code comes from the bulk handler, which also fills the result
            // bundle, not from response.code().
            statusCode = new BulkResponseHandler(mSharedPreferences).handleBulkResponse(action, response, resultBundle);

            if (response.isSuccessful()) {
                // The sync timestamp is stamped only on success. The in-progress flag is lowered
                // either way.
                mSharedPreferences.edit().putString(
                        "last_sync_datetime",
                        SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
            }
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            TermiusStorage.getInstance().getSyncInProgressState().setValue(false);

            if (mResultReceiver != null) {
                // The reply always names "action_first_sync", whatever action value was passed in.
                // Reload-all and profile-triggered first syncs therefore report under that name
                // too.
                resultBundle.putString("bundle_action", "action_first_sync");
                mResultReceiver.send(statusCode, resultBundle);
            }
        }
    }

    /**
     * A delta download of changes since the stored bulk time. The flag is raised first, and each
     * early return lowers it. A missing time, a missing key or a failed key-sharing check all end
     * the call without a reply from this method.
     */
    private void restSendBulkGetWithLastSynced(Bundle bundle) throws IOException {
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        TermiusStorage.getInstance().getSyncInProgressState().setValue(true);

        String lastSyncedString = mSharedPreferences.getString("Last Synced Time for bulk", "");
        if (lastSyncedString.isEmpty()) {
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
            return;
        }
        // A stored time with a space between date and time is sent with a "T" separator instead.
        lastSyncedString = lastSyncedString.replace(" ", "T");

        Response<BulkModelFullData> response;
        if (mApiKey == null) {
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
            return;
        }

        // When this check fails, continueKeySharing may already have sent a 401 reply.
        boolean clientHasKeyExchangeProblems = !continueKeySharing(bundle);
        if (clientHasKeyExchangeProblems) {
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
            return;
        }

        response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).fullDataLastSynced(lastSyncedString).execute();
        // The bulk handler's status code is discarded here. The receiver gets the raw HTTP code.
        new BulkResponseHandler(mSharedPreferences).handleBulkResponse(mAction, response, bundle);
        if (response.isSuccessful()) {
            mSharedPreferences.edit().putString(
                    "last_sync_datetime",
                    SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
        }
        mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
        TermiusStorage.getInstance().getSyncInProgressState().setValue(false);

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Uploads local changes and returns the server's merged data. Nothing happens, and the flag is
     * not raised, unless the user is logged in and a bulk time is stored.
     */
    private void restSendBulkPut(Bundle bundle) throws IOException {
        String lastSyncedString = mSharedPreferences.getString("Last Synced Time for bulk", "");
        if (!TermiusStorage.getInstance().isLoggedIn() || TextUtils.isEmpty(lastSyncedString)) {
            return;
        }

        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        TermiusStorage.getInstance().getSyncInProgressState().setValue(true);

        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
        Response response;
        // A failed key-sharing check has already lowered the flag and, when it applies, sent 401.
        if (!continueKeySharing(bundle)) {
            return;
        }
        // The bulk model is assembled from the local database adapters, based on the stored
        // last-synced time.
        BulkModel bulkModel = new BulkModelCreator().getBulkModel(true, adapterRegistry, lastSyncedString);
        response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).postFullBulk(bulkModel).execute();
        new BulkResponseHandler(mSharedPreferences).handleBulkResponse(mAction, response, bundle);
        if (response.isSuccessful()) {
            mSharedPreferences.edit().putString(
                    "last_sync_datetime",
                    SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
        }
        mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
        TermiusStorage.getInstance().getSyncInProgressState().setValue(false);

        if (mResultReceiver != null) {
            // Status 490 with a body is parsed as a minimal-version error, and its text is added
            // as "bundle_outdated_message". Any exception, including a failed body read, is only
            // logged, so the reply below is still sent.
            if (response.code() == 490 && response.errorBody() != null) {
                String errorBodyStr;
                try {
                    MinimalVersionErrorModel minimalVersionError;
                    errorBodyStr = response.errorBody().string();
                    minimalVersionError = new Gson().fromJson(errorBodyStr, MinimalVersionErrorModel.class);
                    if (minimalVersionError != null) {
                        bundle.putString(
                                "bundle_outdated_message", minimalVersionError.toString());
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Returns true at once outside team mode. In team mode it stops sync when a key exchange is
     * pending, or when the personal private key is null or empty and key sharing is required.
     * Because && binds tighter than ||, a missing key with key sharing not required still returns
     * true.
     */
    private boolean continueKeySharing(Bundle bundle) {
        EncryptionHelper encryptionHelper = new EncryptionHelper();
        String myTeamName = new String(TermiusStorage.getInstance().getSecureStorage().get("7465616D5F696E666F5F6E616D65", new byte[]{}), kotlin.text.Charsets.UTF_8);
        String myTeamOwner = new String(TermiusStorage.getInstance().getSecureStorage().get("7465616D5F696E666F5F6F776E6572", new byte[]{}), kotlin.text.Charsets.UTF_8);
        boolean teamModeIsActivated = !(TextUtils.isEmpty(myTeamName) || TextUtils.isEmpty(myTeamOwner));
        if (teamModeIsActivated) {
            encryptionHelper.getKeyPair();
            boolean pendingKeyExchangeShouldBeFinished = mSharedPreferences.getBoolean("unauthorized_request", false);

            // stop when a key exchange is pending or the required private key is missing
            if (pendingKeyExchangeShouldBeFinished
                    || (TermiusStorage.getInstance().getPersonalPrivateKey() == null || TermiusStorage.getInstance().getPersonalPrivateKey().length == 0)
                    && TermiusStorage.getInstance().isKeySharingRequired()) {
                // Every false return lowers the in-progress flag first.
                mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
                TermiusStorage.getInstance().getSyncInProgressState().setValue(false);

                // The 401 condition also groups by precedence: (receiver present and key sharing
                // required) or exchange pending.
                if (mResultReceiver != null && TermiusStorage.getInstance().isKeySharingRequired() || pendingKeyExchangeShouldBeFinished) {
                    bundle.putString("bundle_action", mAction);
                    mResultReceiver.send(401, bundle);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Sends no request of its own. The result is only logged, and the receiver hears only through
     * the check's 401 path.
     */
    private void restTeamMemberKeyExchange(Bundle bundle) {
        if (continueKeySharing(bundle)) {
            timber.log.Timber.d("TeamKeyExchangeIssue: success finish key exchange", new Object[0]);
        } else {
            timber.log.Timber.d("TeamKeyExchangeIssue: failed finish key exchange", new Object[0]);
        }
    }

    /**
     * Returns true only when logged in, the request succeeds and a body arrives, after the
     * settings have been applied to the application context. The delta download and pro-mode
     * profile commits both depend on this result.
     */
    private boolean restGetSettings() throws IOException {
        if (TermiusStorage.getInstance().isLoggedIn()) {
            Response<SASettings> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getMobileSettings().execute();
            if (response.isSuccessful()) {
                SASettings settings = response.body();
                if (settings != null) {
                    settings.apply(TermiusApplication.getTermiusAppContext());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the device's token, OS version, type, names and stored push token, marked active. The
     * push token is read from secure storage with empty bytes as the default and decoded with the
     * platform charset. The caller's bundle is not sent back.
     */
    private void restSendDevice(String action, Bundle bundle) throws IOException {
        if (mApiKey == null) {
            return;
        }

        // The activation flag is set here and is cleared later by the profile refresh (activate)
        // path, or at the end of this method otherwise.
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        TermiusStorage.getInstance().getSyncInProgressState().setValue(true);

        DeviceChangeStatus status = new DeviceChangeStatus(action.equals("action_activate_current_mobile_device"));
        SyncRestInterface api = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        MobileDevice MobileDevice = new MobileDevice();
        MobileDevice.setToken(mobileDeviceHelper.getToken());
        MobileDevice.setOsVersion(mobileDeviceHelper.getOsVersion());
        MobileDevice.setMobileType(mobileDeviceHelper.getType());
        MobileDevice.setName(mobileDeviceHelper.getName());
        MobileDevice.setSubName(mobileDeviceHelper.getSubName());
        MobileDevice.setActive(true);
        SecureStorage secureStorage = TermiusStorage.getInstance().getSecureStorage();
        MobileDevice.setPushToken(new String(secureStorage.get("66636D5F707573685F746F6B656E", new byte[]{})));
        Response<Void> response = api.putDeviceActivationStatus(MobileDevice).execute();

        // The resend-push-token flag is cleared only when it was set and the request succeeded, so
        // a failed request leaves it set.
        boolean shouldResetFcmNeedSendToken = mSharedPreferences.getBoolean("is_need_resend_fcm_push_token", false) && response.isSuccessful();
        if (shouldResetFcmNeedSendToken) {
            mSharedPreferences.edit().putBoolean("is_need_resend_fcm_push_token", false).apply();
        }

        if (mResultReceiver != null) {
            // A new bundle carrying only the action is sent, not the intent's bundle.
            Bundle responseBundle = new Bundle();
            responseBundle.putString("bundle_action", action);
            mResultReceiver.send(response.code(), responseBundle);
        }

        if (action.equals("action_activate_current_mobile_device")) {
            restGetUserProfile();
        } else {
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
        }
    }

    /**
     * Same device request as restSendDevice. It is reached only with the
     * "action_activate_current_mobile_device_only" action.
     */
    private void restSendDeviceOnly(String action) throws IOException {
        if (mApiKey == null) {
            return;
        }

        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        TermiusStorage.getInstance().getSyncInProgressState().setValue(true);

        DeviceChangeStatus status = new DeviceChangeStatus(action.equals("action_activate_current_mobile_device"));
        SyncRestInterface api = RetrofitHelper.getAuthSyncRestInterface(mApiKey);

        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        MobileDevice MobileDevice = new MobileDevice();
        MobileDevice.setToken(mobileDeviceHelper.getToken());
        MobileDevice.setOsVersion(mobileDeviceHelper.getOsVersion());
        MobileDevice.setMobileType(mobileDeviceHelper.getType());
        MobileDevice.setName(mobileDeviceHelper.getName());
        MobileDevice.setSubName(mobileDeviceHelper.getSubName());
        MobileDevice.setActive(true);
        SecureStorage secureStorage = TermiusStorage.getInstance().getSecureStorage();
        MobileDevice.setPushToken(new String(secureStorage.get("66636D5F707573685F746F6B656E", new byte[]{})));
        Response<Void> response = api.putDeviceActivationStatus(MobileDevice).execute();

        boolean shouldResetFcmNeedSendToken = mSharedPreferences.getBoolean("is_need_resend_fcm_push_token", false) && response.isSuccessful();
        if (shouldResetFcmNeedSendToken) {
            mSharedPreferences.edit().putBoolean("is_need_resend_fcm_push_token", false).apply();
        }

        if (mResultReceiver != null) {
            Bundle broadcastBundle = new Bundle();
            broadcastBundle.putString("bundle_action", action);
            mResultReceiver.send(response.code(), broadcastBundle);
        }

        // The action here never equals the plain activation action, so this always takes the else
        // branch. It lowers the flag without refreshing the profile.
        if (action.equals("action_activate_current_mobile_device")) {
            restGetUserProfile();
        } else {
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
        }
    }

    /**
     * Used for both login and relogin. It calls the interface overload without an API key. Success
     * returns the new API key in the bundle, and failure returns the error body text.
     */
    private void experimentalAuth(Bundle bundle) throws IOException {
        UserAuthModel userAuth = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel");
        Response<AuthResponseModel> response = RetrofitHelper.getAuthSyncRestInterface().deviceAuth(userAuth).execute();
        if (response.isSuccessful() && response.body() != null) {
            bundle.putParcelable("bundle_api_key", response.body().getApiKey());
        } else {
            bundle.putString("bundle_error_body", response.errorBody().string());
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * The logout call is queued asynchronously with empty callbacks. 204 is reported at once, so
     * the receiver never learns whether the server accepted it.
     */
    private void experimentalLogout() {
        Call<Void> call = RetrofitHelper.getAuthSyncRestInterface(mApiKey).logout();
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
        if (mResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle_action", "action_logout");
            mResultReceiver.send(HttpURLConnection.HTTP_NO_CONTENT, bundle);
        }
    }

    /**
     * Returns the raw status code so callers can decide on further sync. A 490 with a body sends
     * its own reply carrying the outdated-version message. The profile is handled afterwards in
     * every case that reaches the end, with a null profile when no body was received.
     */
    private int restGetUserProfile() throws IOException {
        BulkAccountResponse userProfile = null;
        Response<BulkAccountResponse> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getBulkAccount().execute();
        int statusCode = response.code();
        boolean requestStatus = response.isSuccessful() && response.body() != null;
        if (requestStatus) {
            userProfile = response.body();
        } else {
            if (response.code() == 490 && response.errorBody() != null) {
                String errorBodyStr;
                try {
                    MinimalVersionErrorModel minimalVersionError;
                    errorBodyStr = response.errorBody().string();
                    minimalVersionError = new Gson().fromJson(errorBodyStr, MinimalVersionErrorModel.class);
                    if (minimalVersionError != null && mResultReceiver != null) {
                        Bundle outdatedVersionBundle = new Bundle();
                        outdatedVersionBundle.putString("bundle_action", mAction);
                        outdatedVersionBundle.putString("bundle_outdated_message", minimalVersionError.toString());
                        mResultReceiver.send(response.code(), outdatedVersionBundle);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }

        handleUserProfileResponse(response.isSuccessful(), userProfile);
        return statusCode;
    }

    private void handleUserProfileResponse(boolean requestStatus, BulkAccountResponse userProfile) {
        // Recorded before any update so a change in pro mode can be detected at the end.
        boolean wasProMode = TermiusStorage.getInstance().isProMode();
        boolean isTwoFactorAuth;

        // This editor collects the two-factor flag, account time, user type, widget flag and
        // profile-received flag. It is applied only when the settings gate below passes. The other
        // edits in this method use their own editors and apply at once.
        SharedPreferences.Editor pref = mSharedPreferences.edit();
        if (requestStatus && userProfile != null && userProfile.getAccount() != null) {
            TermiusStorage.getInstance().onUserProfileUpdated();
            TermiusStorage.getInstance().setPlanType(userProfile.getAccount().getPlanType());
            TermiusStorage.getInstance().setEmailConfirmed(userProfile.getAccount().isEmailConfirmed());
            if (userProfile.getAccount().getUserId() != null) {
                TermiusStorage.getInstance().setUserId(userProfile.getAccount().getUserId());
                Integer userId = userProfile.getAccount().getUserId();
                // Repeats the null check already done above and passes the id to Firebase
                // Analytics as text.
                if (userId != null) {
                    FirebaseAnalytics.getInstance(TermiusApplication.getTermiusAppContext()).setUserId(userId.toString());
                }
                isTwoFactorAuth = userProfile.getAccount().getTwoFactorAuth();
                pref.putBoolean("settings_two_factor_enabled", isTwoFactorAuth);
            }
            pref.putString("key_account_now", userProfile.getAccount().getNow());
            pref.putString("key_account_user_type", userProfile.getAccount().getUserType());
            // Reads pro mode before setProMode below runs, so this stores the value from before
            // this response.
            pref.putBoolean("is_widget_enabled", TermiusStorage.getInstance().isProMode());
            pref.putBoolean("key_is_user_profile_received", true);
            try {
                if (userProfile.getAccount().getCurrentPeriod() != null) {
                    mSharedPreferences.edit().putString("key_user_account_period_from",
                            userProfile.getAccount().getCurrentPeriod().getFrom())
                            .putString("key_user_account_period_until",
                                    userProfile.getAccount().getCurrentPeriod().getUntil())
                            .apply();
                } else {
                    mSharedPreferences.edit()
                            .remove("key_user_account_period_from")
                            .remove("key_user_account_period_until")
                            .apply();
                }

                // Treats an unset schema as "v3". Keys are checked only when the stored schema
                // differs and the new one is exactly "v4". For example, stored "v3" and new "v4"
                // with no personal private key sets "unauthorized_request", which then blocks all
                // non-relogin actions in onHandleIntent.
                String actualEncryptionSchema = mSharedPreferences.getString(
                        "feature_toggle_encryption_schema",
                        "v3");
                // Assumes the account carries feature toggles. Only IOException is caught around
                // this block.
                String newEncryptionSchema = userProfile.getAccount().getFeatureToggles().getEncryptionSchema();
                boolean shouldCheckKeys = actualEncryptionSchema == null ||
                        (!actualEncryptionSchema.equals(newEncryptionSchema) &&
                                "v4".equals(newEncryptionSchema));
                if (shouldCheckKeys) {
                    byte[] privateKeyFromDataBase = TermiusStorage.getInstance().getPersonalPrivateKey();
                    if (privateKeyFromDataBase == null || privateKeyFromDataBase.length == 0) {
                        mSharedPreferences.edit().putBoolean(
                                "unauthorized_request", true).apply();
                    }
                }
                // The new schema is stored every time, so the check above runs once per change of
                // schema.
                mSharedPreferences.edit().putString("feature_toggle_encryption_schema", newEncryptionSchema).apply();

                // Maps the server's user-type text to 0 through 5. Any other text leaves -1, which
                // skips the team and subscription block.
                int userType = -1;
                switch (userProfile.getAccount().getUserType()) {
                    case "Premium":
                        userType = 0;
                        break;
                    case "Premium expired":
                        userType = 1;
                        break;
                    case "Team member":
                        userType = 2;
                        break;
                    case "Team owner":
                        userType = 3;
                        break;
                    case "Team member expired":
                        userType = 4;
                        break;
                    case "Team owner expired":
                        userType = 5;
                        break;
                }

                // All six known types pass, including the two premium ones, so this block runs for
                // every recognised user type.
                boolean isUserTypeTeamOwnerOrMember = userType == 0 || userType == 1 ||
                        userType == 2 || userType == 3 || userType == 4 || userType == 5;
                if (isUserTypeTeamOwnerOrMember) {
                    boolean isSubscriptionNotNull = userProfile.getSubscription() != null;
                    if (isSubscriptionNotNull) {
                        mSharedPreferences.edit().putString("SA_SERV_TIME",
                                userProfile.getSubscription().getNow()).apply();
                    } else
                        mSharedPreferences.edit().remove("SA_SERV_TIME").apply();

                    // A team stores its name and owner in the same secure-storage entries that
                    // sendBulkGet and continueKeySharing read to detect team mode. No team removes
                    // them, which turns team mode off for later syncs.
                    if (userProfile.getTeam() != null) {
                        SecureStorage secureStorage = TermiusStorage.getInstance().getSecureStorage();
                        secureStorage.put("7465616D5F696E666F5F6E616D65", userProfile.getTeam().getName().getBytes(kotlin.text.Charsets.UTF_8));
                        secureStorage.put("7465616D5F696E666F5F6F776E6572", userProfile.getTeam().getOwner().getBytes(kotlin.text.Charsets.UTF_8));
                        boolean inTeam = !TextUtils.isEmpty(userProfile.getTeam().getName());
                        // An empty value in this entry, read with empty bytes as the default,
                        // means no key is stored. For a named team this sets the unauthorized
                        // flag.
                        boolean shouldGenerateKey = TermiusStorage.getInstance().getSecureStorage().get("706572736F6E616C5F707269766174655F6B6579", new byte[]{}).length == 0;
                        if (inTeam && shouldGenerateKey) {
                            mSharedPreferences.edit().putBoolean(
                                    "unauthorized_request", true).apply();
                        }
                        mSharedPreferences.edit().putBoolean(
                                "key_is_team_owner", userProfile.getTeam().isOwner()).apply();
                    } else {
                        TermiusStorage.getInstance().getSecureStorage().remove("7465616D5F696E666F5F6E616D65");
                        TermiusStorage.getInstance().getSecureStorage().remove("7465616D5F696E666F5F6F776E6572");
                        mSharedPreferences.edit().remove("key_is_team_owner").apply();
                    }
                }

                // Pro-mode accounts commit the collected values only after settings load and
                // apply. Otherwise nothing from the editor is saved. Non-pro accounts commit
                // directly. The settings fetch can throw IOException, which the catch below
                // handles.
                boolean goToSettings = userProfile.getAccount().getProMode();
                if (!goToSettings || restGetSettings()) {
                    pref.apply();
                    updatePremiumToTeamExperimentAnalytics(userProfile.getAccount().getUserType(), userProfile.getAccount().getPlanType());
                    TermiusStorage.getInstance().setProMode(userProfile.getAccount().getProMode());
                    // A pro account with no stored bulk time starts a first full sync right here
                    // with a new bundle. That sync reports "action_first_sync" to the receiver.
                    // Every other case lowers the flag here.
                    if (userProfile.getAccount().getProMode() &&
                            TextUtils.isEmpty(mSharedPreferences.getString("Last Synced Time for bulk", ""))) {
                        restStartFirstSync(new Bundle());
                    } else {
                        TermiusStorage.getInstance().getPreferences().edit().putBoolean("sync_in_progress", false).apply();
                        TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
                    }
                    // A change in pro mode in either direction sends the "action_send_connections"
                    // broadcast.
                    if (wasProMode != userProfile.getAccount().getProMode()) {
                        Intent intent = new Intent("action_send_connections");
                        TermiusApplication.getTermiusAppContext().sendBroadcast(intent);
                    }
                }
            } catch (IOException e) {
                TermiusStorage.getInstance().getPreferences().edit().putBoolean("sync_in_progress", false).apply();
                TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
                Crashlytics.logException(e);
            }
        } else {
            // A failed or empty profile response lowers the flag and forgets the stored account
            // time.
            TermiusStorage.getInstance().getPreferences().edit().putBoolean("sync_in_progress", false).apply();
            TermiusStorage.getInstance().getSyncInProgressState().setValue(false);
            mSharedPreferences.edit().remove("key_account_now").apply();
        }
    }

    /**
     * Deletes the local synced tables and then runs a first full download. Hosts are deleted only
     * where "local_config_id" is null, so hosts linked to a local config are kept.
     */
    private void restReloadAllData(Bundle bundle) throws IOException {
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
        adapterRegistry.getChainHostsDBAdapter().remove(null);
        adapterRegistry.getSshKeyDBAdapter().remove(null);
        adapterRegistry.getIdentityDBAdapter().remove(null);
        adapterRegistry.getSshConfigDBAdapter().remove(null);
        adapterRegistry.getHostsDBAdapter().remove(String.format("%s IS NULL", "local_config_id"));
        adapterRegistry.getGroupDBAdapter().remove(null);
        adapterRegistry.getTagDBAdapter().remove(null);
        adapterRegistry.getTagHostDBAdapter().remove(null);
        adapterRegistry.getSnippetDBAdapter().remove(null);
        adapterRegistry.getTelnetConfigDBAdapter().remove(null);
        adapterRegistry.getProxyDBAdapter().remove(null);
        adapterRegistry.getChainHostsDBAdapter().remove(null);
        adapterRegistry.getPortKnockingDBAdapter().remove(null);
        adapterRegistry.getKnownHostsDBAdapter().remove(null);
        restStartFirstSync(bundle);
    }

    /**
     * Sets Firebase Analytics user properties for user type, plan, and counts of non-local hosts
     * and non-deleted groups, the counts converted to text. A non-empty experiment name other than
     * the three known ones passes null to the experiment setter.
     */
    private void updatePremiumToTeamExperimentAnalytics(String userType, String planType) {
        List<Host> hostList = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        List<Host> realHostList = new ArrayList<>();
        for (Host host : hostList) {
            if (host.getHostType() != HostType.local) {
                realHostList.add(host);
            }
        }
        int countHosts = realHostList.size();
        int countGroups = AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().size();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TermiusApplication.getTermiusAppContext());
        firebaseAnalytics.setUserProperty("UserType", userType);
        firebaseAnalytics.setUserProperty("Plan", planType);
        firebaseAnalytics.setUserProperty("NumberOfHosts", "" + countHosts);
        firebaseAnalytics.setUserProperty("NumberOfGroups", "" + countGroups);

        String expValue = ExperimentHelper.companion.getPremiumTeamExperiment();
        if (expValue != null && !TextUtils.isEmpty(expValue)) {
            AvoAnalytics.PremiumToTeamAppExperiment experiment = null;
            switch (expValue) {
                case "MenuTopCTA":
                    experiment = AvoAnalytics.PremiumToTeamAppExperiment.MENU_TOP_CT_A;
                    break;
                case "MenuBottomCTA":
                    experiment = AvoAnalytics.PremiumToTeamAppExperiment.MENU_BOTTOM_CT_A;
                    break;
                case "MenuBannerCTA":
                    experiment = AvoAnalytics.PremiumToTeamAppExperiment.MENU_BANNER_CT_A;
                    break;
            }

            AvoAnalytics.setPremiumToTeamAppExperiment(experiment);
        }
    }

    /**
     * Makes no network call. It only replies 200 with the action name to the receiver.
     */
    private void cancelRequest(Bundle bundle) throws IOException {
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(HttpURLConnection.HTTP_OK, bundle);
        }
    }
}
