package com.server.auditor.ssh.client.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpFilesAdapter;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.connection.SshConfigHelper;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The SFTP section of the drawer: a picked host's folder is listed, and a local file sent to it lands there. */
@RunWith(RobolectricTestRunner.class)
public class SftpFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SshServer server = SshServer.setUpDefaultServer();
    private SshNavigationDrawerActivity drawer;
    private SftpFileSystemFragment localPane;
    private SftpFileSystemFragment remotePane;

    /** A paid account's drawer with a saved host for the loopback server, opened at its SFTP section. */
    @Before
    public void openSftpSection() throws Exception {
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder.getRoot().toPath()));
        server.start();
        Files.write(folder.newFile("remote.txt").toPath(), "on the server".getBytes());
        Files.write(new File(Environment.getExternalStorageDirectory(), "local.txt").toPath(), "from the phone".getBytes());

        Application app = RuntimeEnvironment.getApplication();
        new KnownHostsDBAdapter(app.getContentResolver()).add(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(),
                PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic())));
        SshProperties ssh = new SshProperties(server.getPort(), null, null, "UTF-8", new Identity("alice", "secret", null, false), false, null);
        AdapterRegistry.getInstance().getHostsApiAdapter().postItem(new Host("127.0.0.1", "loopback", ssh)
                .toDBModel(SshConfigHelper.saveSshConfig(ssh), null, null, null, null, null));
        // SFTP is a paid feature: the account is a paid one, as the server's profile would say.
        TermiusStorage storage = TermiusStorage.getInstance();
        storage.setApiKey(new ApiKey("alice@example.org", "key", "salt", "salt"));
        storage.setLoggedIn(true);
        storage.setProMode(true);
        storage.getPreferences().edit().putString("key_account_user_type", "Premium").commit();

        DrawerStart.host();
        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerStart.open(drawer, R.id.sftp_nav_item);

        for (Fragment fragment : drawer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SftpFragment) {
                localPane = (SftpFileSystemFragment) fragment.getChildFragmentManager().getFragments().get(0);
                remotePane = (SftpFileSystemFragment) fragment.getChildFragmentManager().getFragments().get(1);
            }
        }
        waitFor(() -> names(localPane).contains("local.txt"));
    }

    @After
    public void stopServer() throws Exception {
        server.stop(true);
    }

    /** The remote pane's host picker returns the host picked from its list. */
    private void pickTheHost() {
        remotePane.getView().findViewById(R.id.host_picker_root).performClick();
        Intent pick = shadowOf(drawer).getNextStartedActivityForResult().intent;
        SftpHostPickerActivity picker = Robolectric.buildActivity(SftpHostPickerActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The one saved host is the first row of the picker's hosts tab.
        ((RecyclerView) picker.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(drawer).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test(timeout = 120000)
    public void aPickedHostIsListedAndReceivesACopiedFile() throws Exception {
        pickTheHost();
        waitFor(() -> names(remotePane).contains("remote.txt"));

        RecyclerView files = localPane.getView().findViewById(R.id.sftp_recyclerView);
        files.findViewHolderForAdapterPosition(names(localPane).indexOf("local.txt")).itemView
                .findViewById(R.id.clickable_layout).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        drawer.getWindow().getDecorView().findViewById(R.id.send).performClick();
        File landed = new File(folder.getRoot(), "local.txt");
        waitFor(() -> landed.length() == 14);
        assertEquals("from the phone", new String(Files.readAllBytes(landed.toPath())));
    }

    @Test(timeout = 120000)
    public void anUnreachableHostIsToldAndLeavesThePaneEmpty() throws Exception {
        server.stop(true);
        pickTheHost();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(drawer.getString(R.string.toast_wireless_connecint_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(names(remotePane).isEmpty());
    }

    public static List<String> names(SftpFileSystemFragment pane) {
        List<String> names = new ArrayList<>();
        RecyclerView files = pane.getView().findViewById(R.id.sftp_recyclerView);
        for (int i = 0; i < files.getAdapter().getItemCount(); i++) {
            names.add(((SftpFilesAdapter) files.getAdapter()).getItem(i).getName());
        }
        return names;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
