package com.server.auditor.ssh.client.navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;

/**
 * Shown when the server refuses this version of the app: tells the user to update it, with a
 * button that offers the store page.
 */
public class UpdateInfoActivity extends AppCompatActivity {

    public static void start(Context context) {
        // No new-task flag is added, so the context should be an activity.
        context.startActivity(new Intent(context, UpdateInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_info_activity);
        findViewById(R.id.update_info_button).setOnClickListener(v -> openStorePage());
    }

    private void openStorePage() {
        try {
            // The market: scheme opens this app's page in a store app, built from the running
            // package name.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException ignored) {
            // No store on this device: nothing to open.
        }
    }
}
