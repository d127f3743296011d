package com.server.auditor.ssh.client.fragments.snippets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SnippetsTest {

    @Test(timeout = 120000)
    public void aSnippetAddedInTheEditorIsSavedAndListed() throws Exception {
        DrawerStart.paid(); // snippets are a paid section
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        DrawerStart.open(drawer, R.id.snippets_nav_item);
        DrawerStart.add(drawer, R.string.new_snippet);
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
    public void aTappedSnippetRunOnAHostShowsItsOutputInTheSession() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        DrawerStart.loopbackHost(server);
        AdapterRegistry.getInstance().getSnippetApiAdapter().postItem(new SnippetDBModel("answer", "echo snippet-$((6*7))", false));
        DrawerStart.paid();
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        DrawerStart.open(drawer, R.id.snippets_nav_item);
        // The snippet's row opens the picker of its targets, where the host is picked and the snippet run on it.
        row(drawer, 1).performClick();
        DrawerStart.idle(1);
        row(drawer, 0).performClick();
        drawer.findViewById(R.id.run_snippet).performClick();
        DrawerStart.idle(1);
        Robolectric.buildActivity(SnippetProcessingActivity.class, DrawerStart.started(drawer, SnippetProcessingActivity.class)).setup();

        int id = (int) SessionManager.getInstance().getActiveTerminalConnection().get(0).getId();
        BooleanSupplier shown = () -> SessionManager.getInstance().getTerminalSession(id) != null
                && SessionManager.getInstance().getTerminalSession(id).getEmulator().getTextContent().contains("snippet-42");
        for (int i = 0; i < 300 && !shown.getAsBoolean(); i++) {
            Thread.sleep(50);
            DrawerStart.idle(1);
        }
        assertTrue(shown.getAsBoolean());
        server.stop(true);
    }

    private static View row(SshNavigationDrawerActivity drawer, int position) {
        return ((RecyclerView) drawer.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.clickable_layout);
    }
}
