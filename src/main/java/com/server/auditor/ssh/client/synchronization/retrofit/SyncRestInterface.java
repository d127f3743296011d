/*
 * Declares the sync API as Retrofit calls. Each method returns a Call that does nothing until it
 * is executed or enqueued, and its path is resolved against the base URL of the Retrofit instance
 * that creates the interface. Bodies are serialized by that instance's converter, and Call<Void>
 * means any response body is discarded. The log in, registration and device calls answer with auth
 * or status models, the bulk endpoints read and write the synced items, and the encryption
 * endpoints carry the team and personal keys.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameResponse;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkRequest;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthResponseModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthyToken;
import com.server.auditor.ssh.client.synchronization.api.models.user.BulkAccountResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.CellPhoneModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeEmailModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.IsTeamMemberResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.TeamInfo;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserTrial;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The API server's endpoints: account, log in and devices, the bulk sync of hosts and their
 * parts, settings, history, two-factor codes and team encryption keys.
 */
public interface SyncRestInterface {

    /**
     * Returns the auth model for the credentials posted in the body; isTeamMember posts the same
     * UserAuthModel type.
     */
    @POST("api/v3/login/")
    Call<AuthResponseModel> deviceAuth(@Body UserAuthModel userAuthModel);

    @POST("api/v3/logout/")
    Call<Void> logout();

    @POST("api/v3/register/")
    Call<Void> postUser(@Body User user);

    @POST("api/v3/register/trial/")
    Call<Void> postTrialUser(@Body UserTrial user);

    @POST("api/v3/check-username/")
    Call<CheckUsernameResponse> checkUserName(@Body CheckUsernameModel model);

    @POST("api/v3/team/is-member/")
    Call<IsTeamMemberResponse> isTeamMember(@Body UserAuthModel userAuthModel);

    /**
     * Registers a device from a MigrationDeviceModel and, like log in, answers with an
     * AuthResponseModel.
     */
    @POST("api/v3/device/register/")
    Call<AuthResponseModel> registerDevice(@Body MigrationDeviceModel device);

    /**
     * A PUT to the device path with the device model as body; the reply has no body to read.
     */
    @PUT("api/v3/device/")
    Call<Void> putDeviceActivationStatus(@Body MobileDevice device);

    @GET("api/v3/account/")
    Call<BulkAccountResponse> getBulkAccount();

    @POST("api/v3/account/change-email/")
    Call<Void> postChangeEmail(@Body ChangeEmailModel model);

    @POST("api/v3/account/reset-password/")
    Call<Void> postPasswordReset(@Body User user);

    @GET("api/v3/account/email-confirmation/")
    Call<Void> getEmailConfirmation();

    /**
     * Answers with an ApiKey model, unlike the other account posts, which return no body.
     */
    @POST("api/v3/account/change-password/")
    Call<ApiKey> postUserChangePassword(@Body ChangePasswordModel model);

    @GET("api/v3/account/crypto-regenerate/")
    Call<CryptoSpec> getCryptoRegenerate();

    @GET("api/v3/settings/")
    Call<SASettings> getMobileSettings();

    /**
     * Uses the same path as getMobileSettings, with PUT instead of GET and the SASettings model as
     * body.
     */
    @PUT("api/v3/settings/")
    Call<Void> putSettings(@Body SASettings settings);

    /**
     * Everything changed since the given server time, or everything for null.
     */
    @GET("api/v3/bulk/")
    Call<BulkModelFullData> fullDataLastSynced(@Query("last_synced") String lastSynced);

    /**
     * Posts a BulkModel to the same path that fullDataLastSynced reads with GET, and the reply has
     * the same BulkModelFullData type, so one round trip both sends and returns bulk data.
     */
    @POST("api/v3/bulk/")
    Call<BulkModelFullData> postFullBulk(@Body BulkModel bulkModel);

    /**
     * Null limit and offset let the server choose.
     */
    @GET("api/v3/history/")
    Call<HistoryPageResponse> getHistoryPaginated(@Query("limit") Integer limit, @Query("offset") Integer offset);

    @POST("api/v3/history/bulk/")
    Call<HistoryBulkResponse> postMultipleHistoryBulk(@Body HistoryBulkRequest request);

    @POST("api/v3/2fa/register/")
    Call<Void> register2fa(@Body CellPhoneModel cellPhone);

    /**
     * Enable and disable both post an AuthyToken, so either change to two-factor state carries a
     * code in the same model.
     */
    @POST("api/v3/2fa/enable/")
    Call<Void> enable2fa(@Body AuthyToken token);

    @POST("api/v3/2fa/disable/")
    Call<Void> disable2fa(@Body AuthyToken token);

    @GET("api/v3/team/")
    Call<TeamInfo> getTeamInfo();

    @FormUrlEncoded
    @POST("api/v3/team/create/")
    Call<Void> requestTeamCreationInstructions(@Field("email") String email);

    @GET("api/v3/team/public-keys/")
    Call<TeamMemberPublicKeyCollection> requestTeamMemberPublicKeyCollection();

    @GET("api/v3/encryption/team-key/")
    Call<EncryptedEncryptionKey> requestMyEncryptedEncryptionKey();

    /**
     * Posting a new team key answers with the same EncryptedEncryptionKey type that the GET above
     * reads.
     */
    @POST("api/v3/encryption/team-key/")
    Call<EncryptedEncryptionKey> postNewEncryptedEncryptionKey(@Body NewEncryptedEncryptionKey key);

    @GET("api/v3/encryption/personal-key-set/")
    Call<EncryptedPersonalKeySet> requestMyEncryptedKeySet();

    /**
     * The personal key set is sent and returned as the same EncryptedPersonalKeySet type.
     */
    @POST("api/v3/encryption/personal-key-set/")
    Call<EncryptedPersonalKeySet> postMyEncryptedKeySet(@Body EncryptedPersonalKeySet keySet);

    @POST("api/v3/subscription/")
    Call<Void> postSubscription(@Body RestoreSubscription subscription);
}
