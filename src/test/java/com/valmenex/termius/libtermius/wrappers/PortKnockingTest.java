package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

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
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            knock(server, " 20:P, " + server.getLocalPort() + ":tcp");
        }
    }

    @Test(timeout = 120000)
    public void aSequenceSavedThroughTheEditorIsKnocked() throws Exception {
        DrawerStart.paid(); // snippets are a paid section
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        DrawerStart.open(drawer, R.id.snippets_nav_item);
        DrawerStart.add(drawer, R.string.new_port_knocking);
        ((EditText) drawer.findViewById(R.id.editForTitleOfSnippet)).setText("door");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The first row's port is set through its value dialog.
            drawer.findViewById(R.id.portValue).performClick();
            AlertDialog value = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) value.findViewById(R.id.text1)).setText(String.valueOf(server.getLocalPort()));
            value.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(drawer).clickMenuItem(R.id.save);
            DrawerStart.idle(1);
            knock(server, AdapterRegistry.getInstance().getPortKnockingDBAdapter().getItemListWhichNotDeleted().get(0).getExpression());
        }
    }

    private static void knock(ServerSocket server, String script) throws Exception {
        server.setSoTimeout(100);
        TerminalConnectionManager.portKnocking(new Host(InetAddress.getLoopbackAddress().getHostAddress()), script, new PortKnocker.Listener());
        // Each knock reports to the main thread before the next one, so the main looper runs
        // while the server waits.
        Socket knock = null;
        for (int i = 0; i < 100 && knock == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                knock = server.accept();
            } catch (SocketTimeoutException notYet) {
            }
        }
        assertNotNull(knock);
        knock.close();
    }
}
