/*
 * Tests that AWS import settings outlive the AwsImportViewModel that stored them, and that the
 * SFTP pane can browse an S3 bucket. The first test needs no UI: one instance stores settings, and
 * fresh instances read them back before and after forgetCredentials. The second test runs a local
 * S3Server, points the S3 endpoint system property at it, and drives the drawer under Robolectric.
 * The remote pane's picker is built by hand from the intent that the pane starts, and its result
 * is passed back to the drawer by hand. The bucket's objects then show as the pane's files and
 * download into external storage.
 */
package com.server.auditor.ssh.client.aws.buckets;

import static com.server.auditor.ssh.client.sftp.SftpFragmentTest.names;
import static com.server.auditor.ssh.client.sftp.SftpFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.regions.Regions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.S3Server;

/**
 * AWS keys remembered by one import screen fill the next one, until they are forgotten; keys typed
 * in the SFTP pane's picker open S3 buckets as the pane's files, and a wrong key is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AwsImportViewModelTest {

    @Test
    public void rememberedCredentialsComeBackUntilForgotten() {
        // The view model is discarded at once, so the values can only come back through storage
        // outside the instance, which the next, separate view model reads when it is built.
        new AwsImportViewModel().storeAllSettings("AKIDEXAMPLE", "secret", "photos", "eu-west-1");

        AwsImportViewModel next = new AwsImportViewModel();
        assertEquals("AKIDEXAMPLE", next.getAccessKeyLiveData().getValue());
        assertEquals("secret", next.getSecretKeyLiveData().getValue());
        assertEquals("photos", next.getBucketLiveData().getValue());
        assertEquals("eu-west-1", next.getRegionLiveData().getValue());

        // Clearing runs on one instance and is checked on a newly built one, so the clearing has
        // to reach the same storage that the stored values came from.
        next.forgetCredentials();
        AwsImportViewModel afterForget = new AwsImportViewModel();
        // Forgotten fields read back as empty strings, not null, so assertEquals with "" is the
        // exact check.
        assertEquals("", afterForget.getAccessKeyLiveData().getValue());
        assertEquals("", afterForget.getBucketLiveData().getValue());
        // With no stored region the SDK's default region is offered.
        assertEquals(Regions.DEFAULT_REGION.getName(), afterForget.getRegionLiveData().getValue());
    }

    @Test(timeout = 120000)
    public void aPickedBucketsFilesAreListedAndOneIsDownloaded() throws Exception {
        // The server is built with the one access key that it accepts, so the "wrong" key typed
        // later is refused while "AKIDEXAMPLE" lists buckets.
        S3Server s3 = new S3Server("AKIDEXAMPLE");
        s3.putObject("photos", "notes.txt", "in the bucket".getBytes());
        s3.putObject("photos", "cat.jpg", new byte[] {1, 2, 3});
        // A key with slashes is listed as nested folders: "docs" at the top and "a" inside it,
        // which the folder download further down relies on.
        s3.putObject("photos", "docs/a/b.txt", "deep".getBytes());
        // The property sends the S3 client to the local server. The finally block clears it so
        // that later tests in the same JVM do not inherit the endpoint.
        System.setProperty(AwsCredentialsHelper.S3_ENDPOINT_PROPERTY, s3.getUrl());
        try {
            DrawerStart.paid(); // SFTP is a paid feature
            DrawerStart.host();
            SshNavigationDrawerActivity drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
            // Drains pending main-thread work so that the drawer's fragments are attached before
            // they are looked up.
            shadowOf(Looper.getMainLooper()).idle();
            DrawerStart.open(drawer, R.id.sftp_nav_item);
            Fragment sftp = drawer.getSupportFragmentManager().getFragments().stream()
                    .filter(fragment -> fragment instanceof SftpFragment).findFirst().get();
            // The SFTP fragment's second child fragment is used as the remote pane; index 1 is
            // what the cast and every later step depend on.
            SftpFileSystemFragment remotePane = (SftpFileSystemFragment) sftp.getChildFragmentManager().getFragments().get(1);

            // The pane's picker: a wrong key is refused, the right keys typed in its S3 tab list the
            // buckets, and the one tapped is picked.
            remotePane.getView().findViewById(R.id.host_picker_root).performClick();
            // Robolectric only records a started activity, so the picker is built from the
            // recorded intent, and later the same intent is used to route its result back.
            Intent pick = shadowOf(drawer).getNextStartedActivityForResult().intent;
            SftpHostPickerActivity picker = Robolectric.buildActivity(SftpHostPickerActivity.class, pick).setup().get();
            ((ViewPager) picker.findViewById(R.id.view_pager)).setCurrentItem(1);
            // Switching tabs only queues the page change, and the S3 tab's fields are looked up
            // only after the queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            TextView accessKey = picker.findViewById(R.id.editForAccessKey);
            accessKey.setText("wrong");
            ((TextView) picker.findViewById(R.id.editForSecretKey)).setText("secret");
            picker.findViewById(R.id.view_buckets_button).performClick();
            // The key check finishes asynchronously, so the test polls until the field's error
            // text equals the invalid-key string; String.valueOf turns a null error into "null",
            // which never matches.
            waitFor(() -> picker.getString(R.string.aws_s3_access_key_invalid).equals(String.valueOf(accessKey.getError())));
            accessKey.setText("AKIDEXAMPLE");
            picker.findViewById(R.id.view_buckets_button).performClick();
            // Polls until the container holds the bucket list and its list has exactly one row,
            // for the only bucket, "photos".
            waitFor(() -> picker.getSupportFragmentManager().findFragmentById(R.id.container) instanceof S3BucketsFragment2
                    && ((RecyclerView) picker.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                    .findViewById(R.id.recycler_view)).getChildCount() == 1);
            // The bucket list's menu offers to forget the keys.
            assertNotNull(((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.forget_aws_credentials));
            ((RecyclerView) picker.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                    .findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.clickable_layout).performClick();
            // Hands the picker's result code and intent to the drawer under the original request,
            // because Robolectric does not deliver results between activities that it built
            // separately.
            shadowOf(drawer).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

            // notes.txt and cat.jpg are top-level keys, so both appear in the pane's root listing
            // once the bucket loads.
            waitFor(() -> names(remotePane).contains("notes.txt") && names(remotePane).contains("cat.jpg"));
            ((RecyclerView) remotePane.getView().findViewById(R.id.sftp_recyclerView)).findViewHolderForAdapterPosition(
                    names(remotePane).indexOf("notes.txt")).itemView.findViewById(R.id.clickable_layout).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            drawer.getWindow().getDecorView().findViewById(R.id.send).performClick();
            File landed = new File(Environment.getExternalStorageDirectory(), "notes.txt");
            // "in the bucket" is 13 bytes (2+1+3+1+6 characters), so a length of 13 means the
            // download is complete before its content is read.
            waitFor(() -> landed.length() == 13);
            assertEquals("in the bucket", new String(Files.readAllBytes(landed.toPath())));

            // Inside a folder, a folder sent is downloaded with what it holds.
            RecyclerView files = remotePane.getView().findViewById(R.id.sftp_recyclerView);
            // A plain click on the "docs" row opens the folder, and the pane's listing is then
            // polled for its child "a".
            files.findViewHolderForAdapterPosition(names(remotePane).indexOf("docs")).itemView
                    .findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> names(remotePane).contains("a"));
            // Selecting folder "a" and sending it downloads the folder with its contents.
            files.findViewHolderForAdapterPosition(names(remotePane).indexOf("a")).itemView
                    .findViewById(R.id.clickable_layout).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            drawer.getWindow().getDecorView().findViewById(R.id.send).performClick();
            // The file lands at a/b.txt under external storage, keeping its path inside the sent
            // folder; "deep" is 4 bytes.
            File deep = new File(Environment.getExternalStorageDirectory(), "a/b.txt");
            waitFor(() -> deep.length() == 4);

            // With the bucket out of reach, a rename tells its error.
            s3.stop();
            // With the server stopped, the rename called directly on the pane's session cannot
            // reach the bucket, and the error is shown only as a toast, which is polled for.
            remotePane.getSftpSession().rename("docs/a/b.txt", "docs/a/c.txt");
            waitFor(() -> "Error during rename".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty(AwsCredentialsHelper.S3_ENDPOINT_PROPERTY);
            // Stops the server here as well, so that it ends even when an earlier step throws
            // before the stop above.
            s3.stop();
        }
    }
}
