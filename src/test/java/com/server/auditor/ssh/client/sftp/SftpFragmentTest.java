/*
 * Exercises the SFTP section against an SFTP server running in the same process. The server's
 * files live in a temporary folder, while the phone's side is Robolectric's external storage
 * directory. openSftpSection configures the server, seeds one file on each side, marks the account
 * as paid, saves a host and opens the section. It then takes the two panes as the first and second
 * child fragments of SftpFragment. Each test connects the remote pane through pickTheHost, which
 * runs the host picker activity and hands its result back to the drawer, and then acts through
 * select and answer. Listings and copies finish off the main thread, so waitFor polls while
 * draining the main looper.
 */
package com.server.auditor.ssh.client.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpFilesAdapter;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The SFTP section of the drawer: a picked host's folder is listed, files are copied both ways, and the phone's
 * files are renamed and a folder made.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpFragmentTest {
    /**
     * JUnit creates and deletes this folder for each test; it serves as the server's root, so
     * files sent to the server land here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One server per test instance; it is configured in openSftpSection, handed to
     * DrawerStart.loopbackHost, and stopped after each test.
     */
    private final SshServer server = SshServer.setUpDefaultServer();
    private SshNavigationDrawerActivity drawer;
    /**
     * Both panes are set in openSftpSection: localPane lists the phone's storage, and remotePane
     * lists the server's folder once a host is picked.
     */
    private SftpFileSystemFragment localPane;
    private SftpFileSystemFragment remotePane;

    /** A paid account's drawer with a saved host for the loopback server, opened at its SFTP section. */
    @Before
    public void openSftpSection() throws Exception {
        // Only the SFTP subsystem is served, and its file system is rooted at the temporary
        // folder, so a file written there is what the remote pane lists.
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder.getRoot().toPath()));
        DrawerStart.loopbackHost(server);
        // The seeded texts fix the byte lengths that the copy tests wait for: "on the server" is
        // 13 bytes and "from the phone" is 14.
        Files.write(folder.newFile("remote.txt").toPath(), "on the server".getBytes());
        Files.write(new File(Environment.getExternalStorageDirectory(), "local.txt").toPath(), "from the phone".getBytes());
        // SFTP is a paid feature.
        DrawerStart.paid();

        // The host is saved before the activity is built, so it is already in the database when
        // the picker lists it.
        DrawerStart.host();
        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerStart.open(drawer, R.id.sftp_nav_item);

        // Index 0 of SftpFragment's children is treated as the phone's pane and index 1 as the
        // remote one.
        for (Fragment fragment : drawer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SftpFragment) {
                localPane = (SftpFileSystemFragment) fragment.getChildFragmentManager().getFragments().get(0);
                remotePane = (SftpFileSystemFragment) fragment.getChildFragmentManager().getFragments().get(1);
            }
        }
        // The local listing loads asynchronously, so tests act on the pane only once local.txt is
        // listed.
        waitFor(() -> names(localPane).contains("local.txt"));
    }

    @After
    public void stopServer() throws Exception {
        // In the unreachable-host test the server was already stopped, so this is its second stop
        // call.
        server.stop(true);
    }

    /** The remote pane's host picker returns the host picked from its list. */
    private void pickTheHost() {
        remotePane.getView().findViewById(R.id.host_picker_root).performClick();
        // The picker is started for a result, so the test builds it from the recorded intent
        // instead of letting it launch.
        Intent pick = shadowOf(drawer).getNextStartedActivityForResult().intent;
        SftpHostPickerActivity picker = Robolectric.buildActivity(SftpHostPickerActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The one saved host is the first row of the picker's hosts tab.
        ((RecyclerView) picker.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // A tap on a host row finishes the picker, which is what makes its result code and intent
        // available.
        assertTrue(picker.isFinishing());
        // Hands the picker's result to the drawer as if the picker had returned, which starts the
        // remote pane's connection.
        shadowOf(drawer).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test(timeout = 120000)
    public void aPickedHostIsListedAndReceivesACopiedFile() throws Exception {
        pickTheHost();
        waitFor(() -> names(remotePane).contains("remote.txt"));

        select(localPane, "local.txt", R.id.send);
        File landed = new File(folder.getRoot(), "local.txt");
        // The copy is awaited at its full length of 14 bytes rather than by mere existence, so a
        // partly written file is not read.
        waitFor(() -> landed.length() == 14);
        assertEquals("from the phone", new String(Files.readAllBytes(landed.toPath())));
    }

    @Test(timeout = 120000)
    public void aServerFileIsCopiedToThePhone() throws Exception {
        pickTheHost();
        waitFor(() -> names(remotePane).contains("remote.txt"));
        select(remotePane, "remote.txt", R.id.send);
        File landed = new File(Environment.getExternalStorageDirectory(), "remote.txt");
        waitFor(() -> landed.length() == 13);
        assertEquals("on the server", new String(Files.readAllBytes(landed.toPath())));
    }

    /** The phone's pane renames a file and makes a folder through their name dialogs. */
    @Test(timeout = 120000)
    @Config(qualifiers = "land") // wide enough for the rename action beside send
    public void aPhoneFileIsRenamedAndAFolderMade() throws Exception {
        select(localPane, "local.txt", R.id.rename);
        // The selection's bar lies over the toolbar, as the pane lays it out.
        View bar = drawer.findViewById(R.id.action_mode_bar);
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);
        answer("renamed.txt");
        waitFor(() -> names(localPane).contains("renamed.txt"));
        // The header menu's first item is taken as the new-folder action; the directory check
        // below confirms it.
        localPane.getView().findViewById(R.id.buttonActionMenuHeader).performClick();
        PopupMenu actions = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(actions).getOnMenuItemClickListener().onMenuItemClick(actions.getMenu().getItem(0));
        answer("made");
        waitFor(() -> new File(Environment.getExternalStorageDirectory(), "made").isDirectory());
    }

    /** Selects the pane's file by a long press and taps the action of the selection's bar. */
    private void select(SftpFileSystemFragment pane, String name, int action) {
        RecyclerView files = pane.getView().findViewById(R.id.sftp_recyclerView);
        // names(pane).indexOf gives the file's adapter position. The holder is found only while
        // that row is laid out, and indexOf returns -1 for a missing name.
        files.findViewHolderForAdapterPosition(names(pane).indexOf(name)).itemView
                .findViewById(R.id.clickable_layout).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action is looked up in the window's decor view because the selection's bar is
        // attached to the activity, not to the pane.
        drawer.getWindow().getDecorView().findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the name into the showing name dialog and confirms it. */
    private static void answer(String name) {
        shadowOf(Looper.getMainLooper()).idle(); // the dialog binds its button once shown
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 120000)
    public void anUnreachableHostIsToldAndLeavesThePaneEmpty() throws Exception {
        // Stopping the server before the pick makes the connection fail, which shows the failure
        // toast and leaves the remote pane without rows.
        server.stop(true);
        pickTheHost();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(drawer.getString(R.string.toast_wireless_connecint_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(names(remotePane).isEmpty());
    }

    /**
     * Reads names from the adapter in position order, so an index in the result is an adapter
     * position that select can use.
     */
    public static List<String> names(SftpFileSystemFragment pane) {
        List<String> names = new ArrayList<>();
        RecyclerView files = pane.getView().findViewById(R.id.sftp_recyclerView);
        for (int i = 0; i < files.getAdapter().getItemCount(); i++) {
            names.add(((SftpFilesAdapter) files.getAdapter()).getItem(i).getName());
        }
        return names;
    }

    /**
     * Polls up to 500 times at 20 ms intervals, about 10 seconds, draining the main looper between
     * checks so posted results are applied. The final assert fails the test if the condition never
     * held.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
