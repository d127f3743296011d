package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.z0.HostPickerPagerFragment;
import com.server.auditor.ssh.client.models.Host;

/**
 * Picks what an SFTP pane lists: a host (result extra "host") or an S3 bucket (extra "bucket"),
 * from the hosts and buckets tabs.
 */
public class SftpHostPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal_side_panel_layout);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Either pick ends the activity with RESULT_OK and the pick under "host" or "bucket".
        // Leaving by back gives RESULT_CANCELED and no extra.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, HostPickerPagerFragment.newInstance(
                        host -> finishWith("host", host), bucket -> finishWith("bucket", bucket)))
                .commit();
    }

    private void finishWith(String extra, Host picked) {
        setResult(RESULT_OK, new Intent().putExtra(extra, picked));
        finish();
    }
}
