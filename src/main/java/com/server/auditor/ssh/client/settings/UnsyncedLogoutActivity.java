package com.server.auditor.ssh.client.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

/**
 * Asked before logging out while local changes are not synced yet: sync first (the caller gets
 * RESULT_OK with "scrollToTop", so the profile shows its sync state), or log out and drop them.
 */
public class UnsyncedLogoutActivity extends AppCompatActivity {
    public static final String EXTRA_MODE = "extra_mode";
    public static final int MODE_LOGOUT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SyncServiceHelper syncServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        // Read once, when the dialog opens, and shown in the message's placeholder.
        int unsynced = syncServiceHelper.calcUnsyncedDataCount();
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.unsynced_logout_message, unsynced))
                .setPositiveButton(R.string.unsynced_logout_sync, (dialog, which) -> {
                    syncServiceHelper.startFullSync();
                    setResult(RESULT_OK, new Intent().putExtra("scrollToTop", true));
                    finish();
                })
                .setNegativeButton(R.string.settings_logout_title, (dialog, which) -> {
                    // Logging out sets no result, so the caller gets RESULT_CANCELED, the same as
                    // when the dialog is cancelled.
                    syncServiceHelper.startExperimentalLogout();
                    finish();
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
