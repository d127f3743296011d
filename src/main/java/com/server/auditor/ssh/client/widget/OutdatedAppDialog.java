package com.server.auditor.ssh.client.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.server.auditor.ssh.client.R;

/**
 * Tells the user that this version of the app is outdated and offers its store page.
 */
public class OutdatedAppDialog {

    private final Context context;

    public OutdatedAppDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.outdated_app_title)
                .setMessage(R.string.outdated_app_message)
                .setPositiveButton(R.string.outdated_app_update, (dialog, which) -> openStorePage())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openStorePage() {
        // The package name is read at run time, so the link always names this app's own store
        // entry.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No store on this device: nothing to open.
        }
    }
}
