/*
 * Syncs connection history with the server in both directions as a background service. A default
 * run uploads pending local entries when the error backoff allows, then downloads one page of
 * remote history into a cache table. It posts HistoryUpdatedEvent with whether another page exists
 * and stores the current history count; a HISTORY_SEND_ACTION run only uploads. Each entry travels
 * as JSON encrypted by sRemoteCryptor. Failed uploads raise an error count in preferences that
 * sets a linear backoff capped at MAX_TIMEOUT, a successful upload clears it, and leftover entries
 * after either kind of run start another send-only run.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBaseModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkRequest;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryRemote;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.EventBusHolder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class HistorySyncService extends IntentService {

    /**
     * Backoff added per recorded upload error.
     */
    public static final long TIMEOUT = 60 * 1000; //1 min
    /**
     * Upper bound on the backoff, however many errors accumulate.
     */
    public static final long MAX_TIMEOUT = 5 * 60 * 1000; // 5 min
    /**
     * The upload loop stops only once index exceeds this, so one request carries up to 51 entries
     * (indices 0 to 50).
     */
    public static final int HISTORY_SEND_MAX_COUNT = 50;
    /**
     * Used when the starting intent omits HISTORY_LIMIT or HISTORY_OFFSET, giving the first page
     * of 100.
     */
    public static final int DEFAULT_LIMIT = 100;
    public static final int DEFAULT_OFFSET = 0;
    private static final String sNameSyncIntentService = "HistorySyncService";
    private static final Gson sGson = new Gson();
    private static final JsonParser sJsonParser = new JsonParser();
    /**
     * Encrypts outgoing entries and decrypts the command field of downloaded ones, so both
     * directions depend on this one cipher.
     */
    private static final LegacyStringCipher sRemoteCryptor = new LegacyStringCipher(new EncryptionHelper());
    /**
     * Created once at class load and shared by every instance; this adapter holds downloaded
     * entries.
     */
    private static final LastConnectionCacheDBAdapter sLastConnectionCacheDBAdapter
            = AdapterRegistry.getInstance().getLastConnectionCacheDBAdapter();
    /**
     * Holds locally recorded entries waiting for upload, and supplies the remote ids of deleted
     * entries still to be reported.
     */
    private static final LastConnectionDBAdapter sLastConnectionDbAdapter
            = AdapterRegistry.getInstance().getLastConnectionDBAdapter();

    /**
     * Preference keys for the backoff state: the last raw error response, its time, and the error
     * count.
     */
    public static final String LAST_HISTORY_SEND_NETWORK_ERROR = "last_history_send_error";
    public static final String LAST_HISTORY_SEND_NETWORK_ERROR_TIME = "last_history_send_error_time";
    public static final String LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT = "last_history_send_errors_count";
    public static final String HISTORY_SEND_ACTION = "history_send_action";
    public static final String HISTORY_OFFSET = "history_offset";
    public static final String HISTORY_LIMIT = "history_limit";

    /**
     * Field read from the decrypted JSON; only payloads whose value is 1 are stored, and others
     * are dropped.
     */
    public static final String API_MODEL_VERSION_CODE = "version_code";

    public HistorySyncService() {
        super(sNameSyncIntentService);
    }

    public HistorySyncService(String name) {
        super(name);
    }

    /**
     * Returns true when no error is recorded. Otherwise the wait is TIMEOUT times the error count,
     * capped at MAX_TIMEOUT, and the result is true only once strictly more than that has passed
     * since the last error. For example, 2 errors wait 2 minutes, while 8 errors would wait 8 but
     * are capped at 5. A clock set back before the last error time keeps the result false.
     */
    private boolean checkLastHistorySendWithoutErrors() {
        SharedPreferences preferences = TermiusStorage.getInstance().getPreferences();
        if (preferences.getInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, 0) > 0) {
            long lastErrorTime = preferences.getLong(LAST_HISTORY_SEND_NETWORK_ERROR_TIME, 0);
            long timeout = TIMEOUT * preferences.getInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, 0);
            long systemNow = System.currentTimeMillis();
            if ((systemNow - lastErrorTime) > (timeout > MAX_TIMEOUT ? MAX_TIMEOUT : timeout)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Called after a successful upload, so the next failure restarts the backoff at a count of
     * one, i.e. one minute.
     */
    private void clearHistorySendError(AppPreferences appPreferences) {
        appPreferences.edit()
                .remove(LAST_HISTORY_SEND_NETWORK_ERROR)
                .remove(LAST_HISTORY_SEND_NETWORK_ERROR_TIME)
                .remove(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT)
                .apply();
    }

    /**
     * Decrypts the entry and accepts it only if it is version 1 JSON whose remote id is in neither
     * the cache nor the local table, then stores it in the cache. An empty decryption result skips
     * the entry. A decrypted value that is not a JSON object makes getAsJsonObject throw
     * IllegalStateException, which onHandleIntent catches, ending that run.
     */
    private void parseRemoteHistoryModel(HistoryRemote httpRemoteModel) {
        boolean isSuccessParse = false;
        HistoryApiModel tempHistoryModel = null;
        long remoteId = httpRemoteModel.getId().intValue();
        String remoteIdEncrypted = httpRemoteModel.getCommand();
        String remoteIdDecrypted = sRemoteCryptor.decrypt(remoteIdEncrypted);
        if (!TextUtils.isEmpty(remoteIdDecrypted)) {
            JsonObject jsonObject = sJsonParser.parse(remoteIdDecrypted).getAsJsonObject();
            if (jsonObject.has(API_MODEL_VERSION_CODE)) {
                int ver = jsonObject.get(API_MODEL_VERSION_CODE).getAsInt();
                if (ver == 1) {
                    tempHistoryModel = sGson.fromJson(jsonObject, HistoryApiModel.class);
                    // Checking both tables keeps an entry that was already downloaded, or is
                    // already known locally by its server id, from being added twice.
                    if (tempHistoryModel != null
                            && (sLastConnectionCacheDBAdapter.getItemByRemoteId(remoteId)) == null
                            && (sLastConnectionDbAdapter.getItemByRemoteId(remoteId) == null)) {
                        isSuccessParse = true;
                    } else {
                        tempHistoryModel = null;
                    }
                }
            }
            if (isSuccessParse) {
                LastConnectionDbModel dbModel = new LastConnectionDbModel(tempHistoryModel);
                dbModel.setIdOnServer(remoteId);
                dbModel.setDeviceId(httpRemoteModel.getDevice().getId());
                // Server timestamps are read as UTC in this pattern and reformatted through
                // DateTimeUtils. On a ParseException the entry is still saved, only without
                // createdAt.
                SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date newDate = mDateFormat.parse(httpRemoteModel.getTimestamp());
                    dbModel.setCreatedAt(DateTimeUtils.formatDateTime(newDate));
                } catch (ParseException e) {
                    Crashlytics.logException(e);
                }
                dbModel.setStatus(0);
                sLastConnectionCacheDBAdapter.add(dbModel);
            }
        }
    }

    /**
     * Logs the failure as a non-fatal exception, then stores the raw response text, the current
     * time and the incremented error count. That count and time are exactly what
     * checkLastHistorySendWithoutErrors reads.
     */
    private void saveHistorySendError(AppPreferences appPreferences, Call<HistoryBulkResponse> call, Response<HistoryBulkResponse> response) {
        Crashlytics.logException(new HistorySendException(
                "code " + response.code() + "; " + call.request().toString()));
        int lastHistoryErrorsCount = appPreferences.getInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, 0);
        appPreferences.edit()
                .putString(LAST_HISTORY_SEND_NETWORK_ERROR, response.raw().toString())
                .putLong(LAST_HISTORY_SEND_NETWORK_ERROR_TIME, System.currentTimeMillis())
                .putInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, ++lastHistoryErrorsCount)
                .apply();
    }

    /**
     * Fetches one page synchronously; execute throws IOException on network failure, which
     * propagates to onHandleIntent. Without an API key, or on a non-success response, it returns
     * false and leaves the cache as it was. It returns true when the page reports a next link.
     */
    private boolean startLoadingHistory(int limit, int offset) throws IOException {
        boolean isHaveNext = false;
        ApiKey apiKey = TermiusStorage.getInstance().getApiKey();
        if (apiKey != null) {
            SyncRestInterface sync = RetrofitHelper.getAuthSyncRestInterface(apiKey);
            Call<HistoryPageResponse> response = sync.getHistoryPaginated(limit, offset);
            HistoryPageResponse pageModel;
            Response<HistoryPageResponse> response1 = response.execute();
            if (response1.isSuccessful()) {
                // Only a request at offset 0 calls remove(null) on the cache, and it does so
                // before any of that page's entries are added.
                if (offset == 0) {
                    sLastConnectionCacheDBAdapter.remove(null);
                }
                pageModel = response1.body();
                for (HistoryRemote item : pageModel.getObjects()) {
                    parseRemoteHistoryModel(item);
                }
                isHaveNext = pageModel.getPageModel().getNext() != null;
            }
        }
        return isHaveNext;
    }

    /**
     * Exits early with no network, with the "unauthorized_request" flag set, or with sync
     * disabled. A send action uploads whenever entries are pending and ignores the backoff; the
     * default path respects it before downloading.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ConnectionUtils.isNetworkConnected(this)
                || TermiusStorage.getInstance().getPreferences().getBoolean("unauthorized_request", false)) {
            return;
        }
        if (!TermiusStorage.getInstance().isSyncEnabled()) {
            return;
        }
        int limit = intent.getIntExtra(HISTORY_LIMIT, DEFAULT_LIMIT);
        int offset = intent.getIntExtra(HISTORY_OFFSET, DEFAULT_OFFSET);
        try {
            DbAdapterAbstract daa = AdapterRegistry.getInstance().getLastConnectionDBAdapter();
            if (HISTORY_SEND_ACTION.equals(intent.getAction())) {
                if (daa.getItemCount(null) > 0) {
                    startHistorySendSync();
                }
            } else {
                if (daa.getItemCount(null) > 0 && checkLastHistorySendWithoutErrors()) {
                    startHistorySendSync();
                }
                boolean isLoadingNext = startLoadingHistory(limit, offset);
                EventBusHolder.getEventBus().post(new HistoryUpdatedEvent(isLoadingNext));
                // Counts the history API adapter's entries not marked deleted and stores that
                // number.
                int count = AdapterRegistry.getInstance().getHistoryApiAdapter().getItemListWhichNotDeleted().size();
                TermiusStorage.getInstance().setHistoryCount(count);
            }
            // Anything still pending, such as items beyond the batch cap, schedules another
            // send-only run unless the error backoff window is active.
            if (daa.getItemCount(null) > 0 && checkLastHistorySendWithoutErrors()) {
                // The new intent comes back through onHandleIntent as a send-only run.
                Intent intentHistorySend = new Intent(this, HistorySyncService.class);
                intentHistorySend.setAction(HISTORY_SEND_ACTION);
                startService(intentHistorySend);
            }
        } catch (IOException e) {
            // IOExceptions are reported only while the device still shows a connection, so
            // failures caused by going offline are not logged.
            if (ConnectionUtils.isNetworkConnected(this)) {
                Crashlytics.logException(e);
            }
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Builds one batch of up to 51 entries, each with its local id, a UTC timestamp and encrypted
     * JSON, plus the remote ids of locally deleted entries, and sends nothing when both are empty.
     * On success the reported deletions are removed by remote id and the sent entries by local id,
     * then the error state is cleared. On failure both lists stay pending and the error is
     * recorded. Entries beyond the cap also stay pending and trigger the reschedule in
     * onHandleIntent.
     */
    public void startHistorySendSync() throws IOException {
        ApiKey apiKey = TermiusStorage.getInstance().getApiKey();
        if (apiKey != null) {
            Call<HistoryBulkResponse> response;
            SyncRestInterface sync = RetrofitHelper.getAuthSyncRestInterface(apiKey);
            List<LastConnectionDbModel> listLastConnectionDbModel = sLastConnectionDbAdapter.getItemListWhichNotDeleted();
            List<HistoryBaseModel> listHistoryModelSend = new ArrayList<>(listLastConnectionDbModel.size());
            for (int index = 0; index < listLastConnectionDbModel.size(); index++) {
                if (index > HISTORY_SEND_MAX_COUNT) break;
                LastConnectionDbModel connectionDbModel = listLastConnectionDbModel.get(index);
                HistoryApiModel historyApiModel = new HistoryApiModel(connectionDbModel);
                Date newDate = DateTimeUtils.parseUtcDateOrNow(connectionDbModel.getCreatedAt());
                SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String dateTime = mDateFormat.format(newDate);
                String remoteId = new Gson().toJson(historyApiModel);
                String remoteIdEncrypted = sRemoteCryptor.encrypt(remoteId);
                // The local id stored here is what removeItemByLocalId later uses to delete the
                // entry after a successful send.
                HistoryBaseModel remoteModel = new HistoryBaseModel((int) connectionDbModel.getId(), dateTime, remoteIdEncrypted);
                listHistoryModelSend.add(remoteModel);
            }
            List<Long> listRemovedRemoteId = sLastConnectionDbAdapter.getDeletedRemoteId();
            AppPreferences appPreferences = TermiusStorage.getInstance().getPreferences();
            if (listHistoryModelSend.size() > 0 || listRemovedRemoteId.size() > 0) {
                response = sync.postMultipleHistoryBulk(new HistoryBulkRequest(listHistoryModelSend, listRemovedRemoteId));
                Response<HistoryBulkResponse> response1 = response.execute();
                if (response1.isSuccessful()) {
                    for (Long removeId : listRemovedRemoteId) {
                        sLastConnectionDbAdapter.removeItemByRemoteId(removeId);
                    }
                    for (HistoryBaseModel item : listHistoryModelSend) {
                        sLastConnectionDbAdapter.removeItemByLocalId(item.getLocalId());
                    }
                    clearHistorySendError(appPreferences);
                } else {
                    saveHistorySendError(appPreferences, response, response1);
                }
            }
        }
    }

    /**
     * Carries the HTTP code and the request description, so each failed upload is logged as an
     * exception in Crashlytics.
     */
    class HistorySendException extends Exception {

        HistorySendException(String message) {
            super(message);
        }
    }
}
