package com.server.auditor.ssh.client.fragments.snippets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.connection.SshConfigHelper;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SnippetsTest {

    @Test(timeout = 120000)
    public void aSnippetAddedInTheEditorIsSavedAndListed() throws Exception {
        // Snippets are a paid section: this test's own call makes the account a paid one.
        TermiusStorage storage = TermiusStorage.getInstance();
        storage.setApiKey(new ApiKey("ann@example.com", "token", "c2FsdA==", "aG1hYw=="));
        storage.setLoggedIn(true);
        storage.setProMode(true);
        storage.getPreferences().edit().putString("key_account_user_type", "Premium").commit();
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        DrawerStart.open(drawer, R.id.snippets_nav_item);
        ViewGroup menu = drawer.findViewById(R.id.floating_action_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton && drawer.getString(R.string.new_snippet)
                    .equals(((FloatingActionButton) menu.getChildAt(i)).getLabelText())) {
                menu.getChildAt(i).performClick();
            }
        }
        DrawerStart.idle(1);
        ((EditText) drawer.findViewById(R.id.editForTitleOfSnippet)).setText("uptime");
        ((EditText) drawer.findViewById(R.id.editForSnippetScript)).setText("uptime -p");
        shadowOf(drawer).clickMenuItem(R.id.save);
        DrawerStart.idle(1);

        List<SnippetDBModel> saved = AdapterRegistry.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, saved.size());
        assertEquals("uptime -p", saved.get(0).getExpression());
        RecyclerView list = drawer.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount()); // the snippets' header and the new one
    }

    @Test(timeout = 120000)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the terminal measures its font to size its grid
    public void runningASnippetOnAHostStartsASessionOnIt() throws Exception {
        DrawerStart.start();
        // A peer that takes the connection and keeps it waiting, so the session stays open.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SshProperties ssh = new SshProperties(peer.getLocalPort(), null, null, "UTF-8", new Identity("root", "", null, false), false, null);
        long hostId = AdapterRegistry.getInstance().getHostsApiAdapter().postItem(new Host("localhost", "Web", ssh)
                .toDBModel(SshConfigHelper.saveSshConfig(ssh), null, null, null, null, null));
        ArrayList<Integer> hostIds = new ArrayList<>();
        hostIds.add((int) hostId);
        // What the snippets list hands on once hosts are picked in its run screen.
        Intent run = new Intent().putExtra("snippet_processing_snippet_item", new SnippetItem("uptime", "uptime -p", 1, true))
                .putExtra("snippet_processing_add_extension", true)
                .putExtra("snippet_processing_host_ids_list", hostIds);
        Robolectric.buildActivity(SnippetProcessingActivity.class, run).setup();

        List<ActiveConnection> sessions = SessionManager.getInstance().getActiveTerminalConnection();
        assertEquals(1, sessions.size());
        assertEquals("localhost", sessions.get(0).getHost());
        assertEquals(Long.valueOf(hostId), sessions.get(0).getHostId());
        peer.close();
    }
}
