package com.server.auditor.ssh.client.fragments.loginregistration;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;

/**
 * Asked when a team member logs in while this device holds data not synced yet: keep it (RESULT_OK)
 * or drop it before logging in (result -32). Cancelling returns RESULT_CANCELED.
 */
public class TeamLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.team_login_local_data_message)
                .setPositiveButton(R.string.team_login_keep_data, (dialog, which) -> {
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton(R.string.team_login_drop_data, (dialog, which) -> {
                    // Callers must compare against this exact code; it is neither RESULT_OK nor
                    // RESULT_CANCELED.
                    setResult(-32);
                    finish();
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
