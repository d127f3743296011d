package com.server.auditor.ssh.client.iaas.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.aws.buckets.AwsImportFragment;
import com.server.auditor.ssh.client.iaas.imports.DigitalOceanImportFragment;

/**
 * Hosts the cloud import screens. The intent action picks the provider: "action_do" opens the
 * DigitalOcean token form, "action_aws" the AWS credentials form. The import fragments replace
 * each other in R.id.content_frame, read R.id.progress and put their import button into
 * R.id.import_action_container; the chooser sets the result and finishes this activity.
 */
public class CloudServersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_servers_activity);
        // On recreation the fragment manager restores the fragment already shown; adding another
        // would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment;
        if ("action_aws".equals(getIntent().getAction())) {
            fragment = AwsImportFragment.newInstance(true);
        } else if ("action_do".equals(getIntent().getAction())) {
            fragment = new DigitalOceanImportFragment();
        } else {
            // A missing or unknown action shows nothing and closes the screen.
            finish();
            return;
        }
        // Replace rather than add, so content_frame holds only this fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
