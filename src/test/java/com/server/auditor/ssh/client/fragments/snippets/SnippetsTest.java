/*
 * Robolectric tests of the snippets section, driven from the navigation drawer through the
 * DrawerStart helpers. The first test fills in the snippet editor and saves it from the menu. It
 * then checks both the database adapter and the drawer's list. The second test starts three
 * loopback SSH servers: one with a plain shell, one whose shell has FAIL set, and one stopped at
 * once. It posts a snippet, picks all three hosts in the drawer's picker, and runs the snippet on
 * them. It then polls the SnippetProcessingActivity summary until every host is reported. The row
 * helper looks rows up by adapter position, so each call comes after an idle that lets the list
 * lay them out.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.terminal.session.TerminalSession;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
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
        // Lets the main looper run the save's posted work before the database and the list are
        // read.
        DrawerStart.idle(1);

        // Only snippets not marked deleted are read; a size of exactly one shows the save added
        // one row and not two.
        List<SnippetDBModel> saved = AdapterRegistry.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, saved.size());
        assertEquals("uptime -p", saved.get(0).getExpression());
        RecyclerView list = drawer.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount()); // the snippets' header and the new one
    }

    @Test(timeout = 120000)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the terminal measures its font to size its grid
    public void aTappedSnippetRunOnTwoHostsShowsItsOutputAndEachHostsExitStatus() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        DrawerStart.loopbackHost(server);
        SshServer failing = SshServer.setUpDefaultServer(); // its shell has FAIL set, which the snippet's test fails on
        failing.setShellFactory(new ProcessShellFactory("env FAIL=1 /bin/sh -i", "env", "FAIL=1", "/bin/sh", "-i"));
        DrawerStart.loopbackHost(failing);
        SshServer gone = SshServer.setUpDefaultServer(); // stopped at once, so its host refuses the connection
        DrawerStart.loopbackHost(gone);
        gone.stop(true);
        // The snippet prints snippet-42 on each host and ends with the status of test -z. That
        // status is 0 where FAIL is empty and 1 on the failing server, which gives the Exit code 0
        // and Exit code 1 footers checked below.
        AdapterRegistry.getInstance().getSnippetApiAdapter().postItem(
                new SnippetDBModel("answer", "echo snippet-$((6*7)); test -z \"$FAIL\"", true));
        DrawerStart.paid();
        SshNavigationDrawerActivity drawer = DrawerStart.start();
        DrawerStart.open(drawer, R.id.snippets_nav_item);
        // The snippet's row opens the picker of its targets, where the three hosts are picked and the snippet run on them.
        row(drawer, 1).performClick();
        DrawerStart.idle(1);
        // Left on the terminals page and come back to, the picker is on its hosts page with their panel.
        ((ViewPager) drawer.findViewById(R.id.view_pager)).setCurrentItem(1);
        DrawerStart.idle(1);
        // Stopping and starting the same activity instance, without recreating it, checks that the
        // picker keeps its page and panel across onStop and onStart.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(drawer);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(drawer);
        DrawerStart.idle(1);
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.container_bottom_panel).getVisibility());
        assertTrue(drawer.findViewById(R.id.execution_switcher).isShown());
        // Rows 0 to 2 are the three hosts once the picker shows them. Each click is followed by an
        // idle so the list is laid out again before the next row is looked up.
        row(drawer, 0).performClick();
        DrawerStart.idle(1);
        row(drawer, 1).performClick();
        DrawerStart.idle(1);
        row(drawer, 2).performClick();
        drawer.findViewById(R.id.run_snippet).performClick();
        DrawerStart.idle(1);
        // Robolectric only records the activity the drawer starts, so the processing screen is
        // built here from that started intent.
        SnippetProcessingActivity run = Robolectric.buildActivity(SnippetProcessingActivity.class,
                DrawerStart.started(drawer, SnippetProcessingActivity.class)).setup().get();

        // Each session shows the output, and once both have reported their exit codes and the third host has refused
        // the connection, the run ends and shows them.
        Set<TerminalSession> sessions = new HashSet<>();
        TextView summary = run.findViewById(R.id.snippet_summary_status);
        // Polls at most 300 times with 50 ms sleeps, about 15 seconds. Sessions are collected on
        // each pass while they are still active, because a finished session may leave the active
        // list before the summary settles.
        for (int i = 0; i < 300 && !summary.getText().toString().equals("3 of 3 completed, 2 errors"); i++) {
            for (ActiveConnection connection : SessionManager.getInstance().getActiveTerminalConnection()) {
                sessions.add(SessionManager.getInstance().getTerminalSession((int) connection.getId()));
            }
            Thread.sleep(50);
            DrawerStart.idle(1);
        }
        assertEquals("3 of 3 completed, 2 errors", summary.getText().toString());
        // A lookup for a connection that has no terminal session gives null. Dropping it leaves
        // only real sessions, and two are expected, since the refused host never got one.
        sessions.remove(null);
        assertEquals(2, sessions.size());
        for (TerminalSession session : sessions) {
            assertTrue(session.getEmulator().getTextContent().contains("snippet-42"));
        }
        List<String> statuses = new ArrayList<>();
        // The three result rows come in no fixed order. The footers are sorted before comparing,
        // so Connection refused comes before Exit code 0, which comes before Exit code 1.
        for (int position = 0; position < 3; position++) {
            statuses.add(((TextView) ((RecyclerView) run.findViewById(R.id.recycler_view))
                    .findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.footer_text)).getText().toString());
        }
        Collections.sort(statuses);
        assertEquals(List.of("Connection refused", "Exit code 0", "Exit code 1"), statuses);
        // Only the two running servers are stopped here; the third was stopped before the run.
        server.stop(true);
        failing.stop(true);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers idle
     * before using this. The click goes to the row's clickable_layout rather than its root view.
     */
    private static View row(SshNavigationDrawerActivity drawer, int position) {
        return ((RecyclerView) drawer.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.clickable_layout);
    }
}
