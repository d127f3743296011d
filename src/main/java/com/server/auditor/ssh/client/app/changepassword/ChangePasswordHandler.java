/*
 * Changes the account password through three server round-trips, each started by the handler of
 * the previous reply. start asks for all history, and a successful reply triggers crypto-spec
 * regeneration. Once new local keys are stored, every owned local item is converted,
 * field-encrypted and sent with hashes of the old and new passwords. Each reply arrives through
 * onServiceCallback, which routes on the bundle action string. The keys and salts read in start
 * are kept in fields, and failure paths write them back into storage before reporting a code to
 * the ResultCallback.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.FieldCryptor;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.crypto.MasterPasswordDialog;
import com.server.auditor.ssh.client.crypto.api.KeyStoredListener;
import com.server.auditor.ssh.client.keystorage2.ApiKeyStorage;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.database.adapters.AdapterInterface;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorManager;
import com.server.auditor.ssh.client.synchronization.api.adapters.ChangePasswordConverters;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.SecretKey;

/**
 * Registered as a listener on the shared sync service helper from start until notifyResult or
 * release. Every service callback reaches the same method, so actions this class does not know are
 * ignored.
 */
public class ChangePasswordHandler implements SyncCallbackResultReceiver {
    /**
     * Both passwords are kept from start. They are hashed for every change request built,
     * including a retry with a two-factor token, and the old one is also passed to key
     * regeneration.
     */
    private String oldPassword;
    private String newPassword;

    private ResultCallback resultListener;
    private Context context;
    /**
     * True from the moment a 487 reply asks for an auth code until a token is entered. The cancel
     * handler reads it to decide whether to restore the saved keys.
     */
    private boolean authCodeRequested;
    /**
     * Created in the constructor so onChangePasswordResult can call setLoading and dismissDialog
     * even when no prompt was shown. It is replaced by a fresh instance on each auth-code request.
     */
    private TwoFactorManager twoFactorDialog;
    /**
     * Salts and keys read in start, before regeneration sets the stored keys to null.
     * finishWithKeysUpdated writes these values back.
     */
    private String base64Salt;
    private String base64HmacSalt;
    private SecretKey cryptoKey;
    private SecretKey hmacKey;

    /**
     * Encrypts the fields of each converted API model in place before the model joins the request
     * list.
     */
    private final FieldCryptor serializer =
            new FieldCryptor(new LegacyStringCipher(new EncryptionHelper())
    );

    public interface ResultCallback {
        void onResult(int code);
    }

    /**
     * Initializes the shared storage singleton before start reads salts and keys from it.
     */
    public ChangePasswordHandler(Context context) {
        this.context = context;
        twoFactorDialog = new TwoFactorManager(this.context);
        TermiusStorage.getInstance().initialize();
        new MasterPasswordDialog(this.context);
    }

    /**
     * Registering before the history request means its reply reaches this handler. The salts and
     * keys are read here, before any later step changes what storage holds.
     */
    public void start(String oldPassword, String newPassword, ResultCallback listener) {
        registerListener();

        this.resultListener = listener;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        TermiusStorage storage = TermiusStorage.getInstance();
        base64Salt = storage.getBase64Salt();
        base64HmacSalt = storage.getBase64HmacSalt();
        loadCryptoKeys();
        AdapterRegistry.getInstance().getSyncServiceHelper().retrieveAllHistory();
    }

    /**
     * Stops callbacks and drops the listener; a later notifyResult then reports to nobody because
     * of its null check.
     */
    void release() {
        unregisterListener();
        resultListener = null;
    }

    private void registerListener() {
        AdapterRegistry.getInstance().getSyncServiceHelper().addListener(this);
    }

    private void unregisterListener() {
        AdapterRegistry.getInstance().getSyncServiceHelper().removeListener(this);
    }

    /**
     * Unregisters before reporting, so no further service callbacks reach this handler once a
     * result is delivered.
     */
    void notifyResult(int code) {
        unregisterListener();

        if (resultListener != null) {
            resultListener.onResult(code);
        }
    }

    @Override
    public void onServiceCallback(int statusCode, Bundle resultData) {
        String action = resultData.getString("bundle_action");
        if (action != null) {
            switch (action) {
                case "action_change_password":
                    onChangePasswordResult(statusCode, resultData);
                    break;
                case "action_regenerate_crypto_specs":
                    onCryptoSpecsRegenerated(statusCode);
                    break;
                case "action_retrieve_all_history":
                    onRegenerateCryptoSpecsResult(statusCode);
            }
        }
    }

    private void handleErrorResponse(int statusCode, String responseBody) {
        try {
            UserLoginErrorModel errorModel = new Gson().fromJson(responseBody, UserLoginErrorModel.class);
            ApiKey apiKey = TermiusStorage.getInstance().getApiKey();
            // Status 487 with a stored API key is the two-factor branch. Any other status, or 487
            // without a key, goes on to the blocked check and then to restoring the keys.
            if (statusCode == 487 && apiKey != null) {
                // Two-factor code handling
                if (errorModel.isAuthiCodeRequired()) {
                    // Code 0 goes straight to the callback without unregistering, so the handler
                    // still receives the reply to the resent request.
                    resultListener.onResult(0);
                    authCodeRequested = true;

                    twoFactorDialog = new TwoFactorManager(this.context);
                    // Resends the change request with the entered token and the current encrypted
                    // key set. The reply comes back through onChangePasswordResult, which clears
                    // loading and then either succeeds or re-enters this method.
                    twoFactorDialog.requestToken(new TwoFactorManager.TokenListener() {

                        @Override
                        public void onTokenEntered(String token) {
                            EncryptionHelper encryptionHelper = new EncryptionHelper();
                            authCodeRequested = false;

                            ChangePasswordModel model = buildChangePasswordModel(token, encryptionHelper.getKeyStorage().getEncryptedKeySet());
                            AdapterRegistry.getInstance().getSyncServiceHelper().startChangePassword(model);
                            twoFactorDialog.setLoading(true);

                        }
                    });

                    // Cancelling before a token is entered restores the saved keys and salts.
                    // Cancelling after one was sent reports 0 without restoring them.
                    twoFactorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (authCodeRequested) {
                                finishWithKeysUpdated(0);
                            }
                            else {
                                notifyResult(0);
                            }
                        }
                    });

                }
                else if (errorModel.isAuthyCode()){
                    // A rejected code keeps the prompt open and shows the server's message in it.
                    twoFactorDialog.showError(errorModel.getAuthyError());
                }
            }
            else if (errorModel.isAuthBlocked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                AlertDialogs dialogs = new AlertDialogs(builder);

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                };
                dialogs.temporarilyLocked()
                        .setPositiveButton(R.string.ok, dialogListener)
                        .show();
            }
            else {
                // Any other error restores the saved keys and salts and reports the HTTP status.
                finishWithKeysUpdated(statusCode);
            }
        } catch (JsonSyntaxException exception) {
            exception.printStackTrace();
            finishWithKeysUpdated(statusCode);
        }
    }

    /**
     * Writes back the crypto and HMAC keys and the salts read in start. It saves the stored API
     * key with those salts to secure storage, then reports the given code. This is the rollback
     * used after regeneration cleared the stored keys.
     */
    private void finishWithKeysUpdated(int statusCode) {
        TermiusStorage storage = TermiusStorage.getInstance();
        storage.setCryptoKey(cryptoKey);
        storage.setHmacKey(hmacKey);

        SecureStorage secure = TermiusStorage.getInstance().getSecureStorage();
        ApiKey apiKey = TermiusStorage.getInstance().getApiKey();
        apiKey.setBase64Salt(base64Salt);
        apiKey.setBase64HmacSalt(base64HmacSalt);
        ApiKeyStorage.INSTANCE.saveApiKey(secure, apiKey);
        notifyResult(statusCode);
    }

    /**
     * Hashes both passwords with hashSecret and gathers owned local items of ten kinds, in the
     * order below, each converted and field-encrypted. The salts come from storage at build time,
     * not from the fields set in start. The second argument is wrapped unchanged in
     * EncryptedPersonalKeySetRequest. authCode is null on the first request and the entered token
     * on a retry.
     */
    private ChangePasswordModel buildChangePasswordModel(String authCode, String publicKey) {
        String oldHash = CryptoHelper.hashSecret(oldPassword);
        String newHash = CryptoHelper.hashSecret(newPassword);

        EncryptedPersonalKeySetRequest request = new EncryptedPersonalKeySetRequest(publicKey);

        ArrayList<Object> models = new ArrayList<Object>();

        addSshKeyItems(models);
        addIdentityItems(models);
        addHostItems(models);

        addRuleItems(models);

        addGroupItems(models);
        addTagItems(models);
        addSnippetItems(models);
        addPortKnockingItems(models);
        addKnownHostItems(models);
        addProxyItems(models);

        return new ChangePasswordModel(oldHash, newHash, models,
                                       TermiusStorage.getInstance().getBase64Salt(), TermiusStorage.getInstance().getBase64HmacSalt(),
                                       authCode, request);
    }

    private void onChangePasswordResult(int statusCode, Bundle resultData) {
        twoFactorDialog.setLoading(false);
        // 201 Created and -1 both take the success path.
        if (statusCode == HttpURLConnection.HTTP_CREATED || statusCode == -1) {
            twoFactorDialog.dismissDialog();
            ApiKey apiKey = resultData.getParcelable("bundle_api_key");
            // The username is copied from the API key already in storage onto the returned key
            // before it is saved.
            if (apiKey != null) {
                SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
                apiKey.setUsername(TermiusStorage.getInstance().getApiKey().getUsername());
                ApiKeyStorage.INSTANCE.saveApiKey(storage, apiKey);
            }

            // After success the password is marked changed, keys are marked up to date, the auth
            // token is cleared and the user profile is requested again.
            TermiusStorage.getInstance().markPasswordChanged();
            TermiusStorage.getInstance().setKeysUpToDate(true);
            TermiusStorage.getInstance().setAuthToken(null);
            AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();

            notifyResult(statusCode);
        }
        else {
            String responseBody = resultData.getString("bundle_error_body");
            handleErrorResponse(statusCode, responseBody);
        }
    }

    /**
     * Runs when the server answers the regeneration request. It clears the stored keys, then lets
     * EncryptionHelper regenerate and store keys from the API key and the old password.
     * onKeyStored sends the change request only when both keys are present again. The error
     * callback rolls back to the saved values before showing the message.
     */
    private void onCryptoSpecsRegenerated(int statusCode) {
        ApiKey key = TermiusStorage.getInstance().getApiKey();
        if (statusCode != HttpURLConnection.HTTP_OK || key == null) {
            notifyResult(statusCode);
            return;
        }

        EncryptionHelper encryptionHelper = new EncryptionHelper();
        TermiusStorage storage = TermiusStorage.getInstance();
        // Clearing first means the null check in onKeyStored only passes once regeneration has
        // stored both keys.
        storage.setCryptoKey(null);
        storage.setHmacKey(null);
        encryptionHelper.reGenerateEncryption(key, oldPassword, new KeyStoredListener() {

            @Override
            public void onKeyStored() {
                // If either key is still missing, nothing is sent and no result is reported.
                if (TermiusStorage.getInstance().getCryptoKey() == null || TermiusStorage.getInstance().getHmacKey() == null) {
                    return;
                }
                ChangePasswordModel model = buildChangePasswordModel(
                        null, encryptionHelper.getKeyStorage().getEncryptedKeySet());
                AdapterRegistry.getInstance().getSyncServiceHelper().startChangePassword(model);
            }
        }, message -> {
            // The rollback runs before the dialog is built, so storage already holds the earlier
            // keys while the message is shown.
            finishWithKeysUpdated(0);
            new AlertDialog.Builder(context)
                    .setTitle("Error")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }

    /**
     * Handles the history reply: status 200 moves on to regeneration, and any other status ends
     * the attempt with that status.
     */
    private void onRegenerateCryptoSpecsResult(int statusCode) {
        if (statusCode == HttpURLConnection.HTTP_OK) {
            AdapterRegistry.getInstance().getSyncServiceHelper().regenerateCryptoSpec();
        }
        else {
            notifyResult(statusCode);
        }
    }

    /**
     * Read once per start; these fields are not refreshed later in the attempt.
     */
    private void loadCryptoKeys() {
        cryptoKey = TermiusStorage.getInstance().getCryptoKey();
        hmacKey = TermiusStorage.getInstance().getHmacKey();
    }



    /**
     * Takes every item the adapter returns for a null argument. It skips shared items and items
     * the converter maps to null, encrypts the remaining model's fields using its runtime class,
     * and appends the model. For example, three hosts with one shared add two models.
     */
    private <T extends ContentValuesConvertible, Ta> void convertItems(ChangePasswordConverters.ConverterToApi<T, Ta> converter, AdapterInterface<T> adapter, Collection<Object> models) {
        for (T item : adapter.getItemList(null)) {
            // Shared items are left out
            if (isSharedItem(item)) {
                continue;
            }
            Ta model = converter.toApiModel(item);
            if (model == null) {
                continue;
            }
            serializer.encryptFields(model, model.getClass());
            models.add(model);
        }
    }

    /**
     * Only SyncableModel instances can be shared; any other type counts as owned and is kept.
     */
    private boolean isSharedItem(Object item) {
        if(item instanceof SyncableModel) {
            return ((SyncableModel) item).isShared();
        }
        return false;
    }

    private void addIdentityItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.IdentityConverter(),
                AdapterRegistry.getInstance().getIdentityDBAdapter(),
                models
        );
    }

    private void addHostItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.HostConverter(),
                AdapterRegistry.getInstance().getHostsDBAdapter(),
                models
        );
    }



    private void addKnownHostItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.KnownHostConverter(),
                AdapterRegistry.getInstance().getKnownHostsDBAdapter(),
                models
        );
    }


    private void addProxyItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.ProxyConverter(),
                AdapterRegistry.getInstance().getProxyDBAdapter(),
                models
        );
    }


    private void addTagItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.TagConverter(),
                AdapterRegistry.getInstance().getTagDBAdapter(),
                models
        );
    }

    private void addGroupItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.GroupConverter(),
                AdapterRegistry.getInstance().getGroupDBAdapter(),
                models
        );
    }

    private void addSnippetItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.SnippetConverter(),
                AdapterRegistry.getInstance().getSnippetDBAdapter(),
                models
        );
    }

    private void addPortKnockingItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.PortKnockingConverter(),
                AdapterRegistry.getInstance().getPortKnockingDBAdapter(),
                models
        );
    }

    private void addRuleItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.RuleConverter(),
                AdapterRegistry.getInstance().getPFRulesDBAdapter(),
                models
        );
    }

    /**
     * Each add method pairs one converter with the adapter of the same kind. The calling order in
     * buildChangePasswordModel sets the order of the request list.
     */
    private void addSshKeyItems(Collection<Object> models) {
        convertItems(
                new ChangePasswordConverters.SshKeyConverter(),
                AdapterRegistry.getInstance().getSshKeyDBAdapter(),
                models
        );
    }


}
