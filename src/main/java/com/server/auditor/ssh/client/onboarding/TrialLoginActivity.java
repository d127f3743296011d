package com.server.auditor.ssh.client.onboarding;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

/**
 * Logs in the account that was just registered (EXTRA_NAME, and EXTRA_PASSWORD as typed, sent
 * hashed as the registration sent it), then derives its keys from the typed password, as the login
 * screen does. The caller gets result 1 when the account is signed in, RESULT_CANCELED otherwise. What
 * the account may use (trial or not) is the server's answer, read later from the user profile.
 */
public class TrialLoginActivity extends AppCompatActivity implements SyncCallbackResultReceiver {

    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_PASSWORD = "extra_password";
    public static final String EXTRA_IS_TRIAL = "extra_is_trial";

    private SyncServiceHelper syncServiceHelper;
    private String name;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name = getIntent().getStringExtra(EXTRA_NAME);
        password = getIntent().getStringExtra(EXTRA_PASSWORD);
        syncServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        // Registered on every create, rotations included, so an answer to the login already sent
        // reaches the new instance; onDestroy removes it.
        syncServiceHelper.addListener(this);
        // The login starts only on the first create; a recreated screen waits for the answer to
        // the request already sent.
        if (savedInstanceState == null) {
            // The server gets only the hash; the typed password is kept for key derivation below.
            syncServiceHelper.startExperimentalLogin(new UserAuthModel(name, CryptoHelper.hashSecret(password)));
        }
    }

    @Override
    protected void onDestroy() {
        syncServiceHelper.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onServiceCallback(int statusCode, Bundle resultData) {
        // Other sync callbacks reach this listener too and are ignored.
        if (resultData == null || !"action_login".equals(resultData.getString("bundle_action"))) {
            return;
        }
        // Any status but 200 is shown as a wrong name or password.
        if (statusCode != 200) {
            Toast.makeText(this, R.string.error_wrong_login_password, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        syncServiceHelper.generateKeys(() -> {
            // Result 1 (RESULT_FIRST_USER, not RESULT_OK) with the starting intent, so the caller
            // gets its name and password extras back.
            setResult(1, getIntent());
            finish();
        }, new EncryptionHelper.FailCallback() {
            @Override
            public void onFailed(String statusMsg) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }, resultData, name, password);
    }
}
