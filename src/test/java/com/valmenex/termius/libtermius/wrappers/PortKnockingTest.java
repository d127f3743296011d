package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.models.Host;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A port knocking snippet runs as the knocking screen runs it: the script's pause comes first,
 * then the TCP knock reaches the host's port.
 */
@RunWith(RobolectricTestRunner.class)
public class PortKnockingTest {

    @Test
    public void scriptKnocksOnTheHostsPortAfterItsPause() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(100);
            Host host = new Host(InetAddress.getLoopbackAddress().getHostAddress());

            TerminalConnectionManager.portKnocking(host, " 20:P, " + server.getLocalPort() + ":tcp", new PortKnocker.Listener());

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
}
