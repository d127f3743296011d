/*
 * Runs TerminalConnectionManager.portKnocking against a loopback ServerSocket and counts a knock
 * as done once that socket accepts a connection. One case passes an expression directly. One
 * builds the sequence in the snippet editor and knocks with the expression the save stored. One
 * runs a stored sequence from the snippets list after a host row and a group row are tapped.
 * awaitKnock is the shared wait: it alternates between draining the main looper and a short
 * accept, so the knocks can progress while the listener polls.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.connection.SshConfigHelper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A port knocking snippet runs as the knocking screen runs it: the script's pause comes first,
 * then the TCP knock reaches the host's port. A sequence saved through the editor is knocked so.
 */
@RunWith(RobolectricTestRunner.class)
public class PortKnockingTest {

    @Test
    public void scriptKnocksOnTheHostsPortAfterItsPause() throws Exception {
        // Port 0 lets the system choose a free port. A backlog of one on the loopback address
        // keeps the listener local, and its port number is then written into the expression.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The leading space and the space after the comma have to be tolerated by the parser.
            // The pause item runs before the TCP item reaches the listener.
            knock(server, " 20:P, " + server.getLocalPort() + ":tcp");
        }
    }

    @Test(timeout = 120000)
    public void aSequenceSavedThroughTheEditorIsKnocked() throws Exception {
        DrawerStart.paid(); // snippets are a paid section
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        // Opens the snippets section and starts a new port knocking item from its add action.
        DrawerStart.open(drawer, R.id.snippets_nav_item);
        DrawerStart.add(drawer, R.string.new_port_knocking);
        ((EditText) drawer.findViewById(R.id.editForTitleOfSnippet)).setText("door");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The first row's port is set through its value dialog.
            drawer.findViewById(R.id.portValue).performClick();
            // Robolectric keeps the most recently shown dialog, which is the one the click just
            // opened.
            AlertDialog value = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) value.findViewById(R.id.text1)).setText(String.valueOf(server.getLocalPort()));
            value.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Work queued on the main thread by the dialog runs here, before save is chosen from
            // the menu.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(drawer).clickMenuItem(R.id.save);
            DrawerStart.idle(1);
            // The expression is read back from the first live row, so the knock uses what the
            // editor wrote rather than a text built here.
            knock(server, AdapterRegistry.getInstance().getPortKnockingDBAdapter().getItemListWhichNotDeleted().get(0).getExpression());
        }
    }

    @Test(timeout = 120000)
    public void aGroupPickedBesideTheHostStillKnocksOnTheHost() throws Exception {
        DrawerStart.paid(); // snippets are a paid section
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // Both hosts share these SSH settings. Only the first host's address matters, because it
        // is the loopback address the listener waits on.
        SshProperties ssh = new SshProperties(22, null, null, "UTF-8", new Identity("root", "", null, false), false, null);
        long groupId = registry.getGroupApiAdapter().postItem(new GroupDBModel("Servers"));
        registry.getHostsApiAdapter().postItem(new Host(InetAddress.getLoopbackAddress().getHostAddress(), "loop", ssh)
                .toDBModel(SshConfigHelper.saveSshConfig(ssh), null, null, null, null, null));
        // The second host belongs to the Servers group, so picking the group brings in a host
        // besides the loopback one.
        registry.getHostsApiAdapter().postItem(new Host("example.org", "Web", ssh)
                .toDBModel(SshConfigHelper.saveSshConfig(ssh), null, null, groupId, null, null));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The stored expression holds a single item, written in upper case: TCP on the
            // listener's port.
            registry.getPortKnockingApiAdapter().postItem(new PortKnockingDBModel("door", server.getLocalPort() + ":TCP", null));
            DrawerStart.open(drawer, R.id.snippets_nav_item);
            // Rows are tapped in this order: the sequence, then the loopback host, then the group.
            // The case passes only if the loopback listener is still reached after the group pick.
            tapRow(drawer, "door");
            tapRow(drawer, "loop");
            tapRow(drawer, "Servers");
            // The run button is taken from whatever view content_frame shows after the taps.
            shown(drawer).findViewById(R.id.run_port_knocking).performClick();
            DrawerStart.idle(1);
            awaitKnock(server);
        }
    }

    /**
     * Scans only the RecyclerView's attached children, so a row must be laid out to be found.
     * Every row whose header matches is clicked, and DrawerStart.idle(1) follows even when none
     * matched.
     */
    private static void tapRow(SshNavigationDrawerActivity drawer, String title) {
        RecyclerView list = shown(drawer).findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header_text);
            // contentEquals compares the title with the header's CharSequence directly, and rows
            // with no header_text view are passed over.
            if (header != null && title.contentEquals(header.getText())) {
                list.getChildAt(i).findViewById(R.id.clickable_layout).performClick();
            }
        }
        DrawerStart.idle(1);
    }

    private static View shown(SshNavigationDrawerActivity drawer) {
        // If no fragment is in content_frame, the getView call fails with a NullPointerException.
        return drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private static void knock(ServerSocket server, String script) throws Exception {
        // The target host is built from the loopback address alone, so the knock goes to the local
        // listener and not to any stored host.
        TerminalConnectionManager.portKnocking(new Host(InetAddress.getLoopbackAddress().getHostAddress()), script, new PortKnocker.Listener());
        awaitKnock(server);
    }

    /**
     * Polls for one incoming connection, giving the main looper a turn before each accept attempt.
     */
    private static void awaitKnock(ServerSocket server) throws Exception {
        // A 100 ms accept timeout over at most 100 rounds bounds the wait at about 10 seconds,
        // plus the time the looper work takes.
        server.setSoTimeout(100);
        // Each knock reports to the main thread before the next one, so the main looper runs
        // while the server waits.
        Socket knock = null;
        for (int i = 0; i < 100 && knock == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // accept blocks for up to the timeout. A SocketTimeoutException only means no
                // knock has arrived yet, so the loop goes on.
                knock = server.accept();
            } catch (SocketTimeoutException notYet) {
            }
        }
        // Null here means no connection arrived in all 100 rounds.
        assertNotNull(knock);
        // Only the arrival is checked, so the socket is closed at once.
        knock.close();
    }
}
