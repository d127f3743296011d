/*
 * Robolectric tests, with native graphics, of TerminalActivity and TerminalView running on live
 * sessions. An SshSessionsTest instance supplies the temporary folder, the loopback SSH server and
 * the bound session service, which startServer starts and stopServer stops. open starts a session
 * through TerminalConnectionManager and takes the TerminalActivity intent it sends. It waits until
 * SessionManager holds that session connected and its emulator shows text, then builds the
 * activity and keeps the controller in lifecycle. Tests drive the screen with synthetic touches
 * aimed at cell centres and read the emulator's text through sessions.screen(). Shell output
 * arrives off the main thread, so they wait for it with waitFor.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;


import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.pager.TerminalPagerAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.navigation.DrawerStart;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalFragmentPagerAdapter;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts;
import com.valmenex.terminal.view.TerminalView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AttributeFactory;
import app.settings.TerminalSettings;

/**
 * The terminal screen's parts, on terminal sessions started as the hosts list starts them: to the loopback
 * SSH server of SshSessionsTest, and to a local shell. The grid is sized from the font's measure, which
 * only the real graphics give.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalScreenTest {
    /**
     * Gives this class its folder, server, waitFor and screen helpers; open and the quick connect
     * test assign sessions.emulator before calling screen().
     */
    private final SshSessionsTest sessions = new SshSessionsTest();
    private final Application app = RuntimeEnvironment.getApplication();
    /** The lifecycle of the terminal screen that open built last. */
    private ActivityController<TerminalActivity> lifecycle;

    @Before
    public void startServer() throws Exception {
        sessions.folder.create();
        sessions.startServer();
        sessions.bindSessionService();
    }

    @After
    public void stopServer() throws Exception {
        sessions.stopServer();
        sessions.folder.delete();
    }

    private Connection ssh() throws Exception {
        // Connects to the loopback server as alice with a password and no key, passing the
        // server's key to options.
        return sessions.options(new Identity("alice", "secret", null, false), sessions.serverKey()).getConnection();
    }

    private static Connection local() {
        // The LocalProperties make the session a local /bin/sh rather than an SSH connection.
        return new Host("localhost", "Local Terminal", new LocalProperties("/bin/sh"));
    }

    /** Starts a session on the connection and shows the terminal screen on it, once its shell has written. */
    private TerminalActivity open(Connection connection) throws Exception {
        TerminalConnectionManager.startTerminalSession(app, connection);
        Intent shown = SshSessionsTest.nextStarted(TerminalActivity.class);
        // The default of -1 is used only when the intent lacks the extra.
        int id = (int) shown.getLongExtra("active_connection_item", -1);
        sessions.waitFor(() -> SessionManager.getInstance().getTerminalSession(id) != null
                && SessionManager.getInstance().getTerminalSession(id).isConnected());
        sessions.emulator = SessionManager.getInstance().getTerminalSession(id).getEmulator();
        // Waits for any non-blank output, so the shell has started writing before the screen is
        // built.
        sessions.waitFor(() -> !sessions.screen().trim().isEmpty());
        lifecycle = Robolectric.buildActivity(TerminalActivity.class, shown).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return lifecycle.get();
    }

    /** Runs the command and waits for the line it prints; gives that line's row. */
    private int run(TerminalView view, String command, String printed) throws Exception {
        view.getTerminalSession().sendText(command + "\n");
        // The output line has to equal printed exactly, and its index in screen()'s lines is taken
        // as its row on the grid.
        sessions.waitFor(() -> Arrays.asList(sessions.screen().split("\n")).contains(printed));
        return Arrays.asList(sessions.screen().split("\n")).indexOf(printed);
    }

    /** A touch on the middle of a cell. */
    private static void touch(TerminalView view, int action, int column, int row) {
        TerminalSettings settings = view.getTerminalSettings();
        long now = SystemClock.uptimeMillis();
        // Aims at the cell's centre. With a character width of 10, a line height of 20 and no
        // padding, column 5 of row 3 lands at (55, 70). Down and event time are the same, so how
        // long a press lasts is set by idling between events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                view.getPaddingLeft() + (column + 0.5f) * settings.getCharWidth(),
                view.getPaddingTop() + (row + 0.5f) * settings.getLineHeight(), 0));
    }

    private static void idle(int millis) {
        // idleFor advances the main looper's clock, so long-press timeouts fire without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void aBellFromTheServerVibratesAsTheSettingsSay() throws Exception {
        TerminalView view = open(ssh()).findViewById(R.id.terminalView);
        view.getTerminalSession().sendText("printf '\\a'\n");
        sessions.waitFor(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
    }

    @Test
    public void aTappedLinkOpens() throws Exception {
        DrawerStart.paid(); // the tabs show, and the terminal takes the screen below them
        TerminalActivity terminal = open(local());
        assertEquals(terminal.findViewById(R.id.terminal_tab_layout).getBottom(), terminal.findViewById(R.id.terminal_view_pager).getTop());
        TerminalView view = terminal.findViewById(R.id.terminalView);
        // A tap on the empty row above a link, or above one that wraps onto the next row, opens nothing.
        int columns = view.getTerminalSession().getEmulator().getColumns();
        // The '' inside ht''tp is removed by the shell, so the typed command holds no link but its
        // output does. The printf prints as many zeros as there are columns, which makes the
        // second link longer than a row, so it wraps.
        int below = run(view, "echo; echo ht''tp://example.org/$((6*6)); echo; echo ht''tp://example.org/$(printf %0"
                + columns + "d 0)", "http://example.org/36");
        // The 19 characters of the link's prefix push its last 19 zeros onto the next row. With 80
        // columns, for example, the first row holds the prefix and 61 zeros. The wait ends once
        // that wrapped row shows.
        sessions.waitFor(() -> sessions.screen().contains("\n" + "0".repeat(19) + "\n"));
        // below - 1 is the blank row from the first echo, above the first link. below + 1 is the
        // blank row from the third echo, above the wrapped link.
        for (int empty : new int[] {below - 1, below + 1}) {
            touch(view, MotionEvent.ACTION_DOWN, 5, empty);
            touch(view, MotionEvent.ACTION_UP, 5, empty);
            idle(1000);
        }
        // Drains every activity started so far and checks that none of them is a VIEW intent.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        }
        int row = run(view, "echo http://example.org/$((6*7))", "http://example.org/42");
        touch(view, MotionEvent.ACTION_DOWN, 5, row);
        touch(view, MotionEvent.ACTION_UP, 5, row);
        idle(1000);
        Intent opened;
        // Other activities may have been started first, so the queue is drained up to the VIEW
        // intent. If none comes, opened becomes null and the loop throws.
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(opened.getAction()));
        assertEquals("http://example.org/42", opened.getDataString());
    }

    /** A long press selects, a drag extends; the selection menu copies, and on a blank cell it pastes. */
    @Test
    public void aSelectionIsCopiedThroughTheMenuAndPastedIntoTheSession() throws Exception {
        TerminalView view = open(local()).findViewById(R.id.terminalView);
        int row = run(view, "echo copy-$((6*7))", "copy-42");
        // A down held 1000 ms is a long press that starts the selection. The move to column 6 then
        // extends it over columns 0 to 6, the seven characters of copy-42.
        touch(view, MotionEvent.ACTION_DOWN, 0, row);
        idle(1000);
        touch(view, MotionEvent.ACTION_MOVE, 6, row);
        touch(view, MotionEvent.ACTION_UP, 6, row);
        ((ViewGroup) popup().getContentView()).getChildAt(0).performClick(); // Copy
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Column 70 of the last row is taken as blank, so the long press there brings up the paste
        // menu instead of a selection.
        touch(view, MotionEvent.ACTION_DOWN, 70, view.getRows() - 1);
        idle(1000);
        touch(view, MotionEvent.ACTION_UP, 70, view.getRows() - 1);
        ((ViewGroup) popup().getContentView()).getChildAt(0).performClick(); // Paste
        // With a limit of -1, split keeps empty trailing parts, so three parts mean copy-42
        // appears exactly twice: the echoed output and the pasted text.
        sessions.waitFor(() -> sessions.screen().split("copy-42", -1).length == 3);
    }

    @Test
    public void typingAWordShowsCompletionsAndAPickedOneIsSent() throws Exception {
        DrawerStart.paid(); // the tabs and autocomplete are paid features
        DrawerStart.start(); // the main screen sets the completion's word sources
        TerminalView view = open(local()).findViewById(R.id.terminalView);
        // Types g, r and e one at a time, sending only the new last character each round, so the
        // completion sees the word grow.
        for (String typed : new String[]{"g", "gr", "gre"}) {
            view.getTerminalSession().sendChar(typed.charAt(typed.length() - 1));
            sessions.waitFor(() -> sessions.screen().contains(typed));
            Thread.sleep(300); // the completion reads the echo after the screen shows it, and posts its candidates
            idle(0);
        }
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(R.id.row1).performClick(); // grep
        sessions.waitFor(() -> sessions.screen().trim().endsWith(" grep"));
    }

    /** The key button: a tap opens the keys over the keyboard, whose keys go to the session; a long press the extra keys. */
    @Test
    public void theKeyButtonOpensTheExtraKeys() throws Exception {
        TerminalActivity terminal = open(local());
        View keys = terminal.findViewById(R.id.keyTextView);
        // Down and up with no idle between form a tap, not a long press.
        keys.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        keys.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        GridView grid = (GridView) popup().getContentView();
        // The grid's position for ~ is taken as its index in DEFAULT_SHORTCUTS, and getView builds
        // that key's view so it can be clicked.
        grid.getAdapter().getView(Arrays.asList(DefaultShortcuts.DEFAULT_SHORTCUTS).indexOf("~"), null, grid).performClick();
        sessions.waitFor(() -> sessions.screen().trim().endsWith("~"));

        long now = SystemClock.uptimeMillis();
        // Only a down is sent; the idle that follows lets the long-press timeout fire.
        keys.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(1000);
        assertTrue(popup().isShowing() && popup().getContentView().findViewById(R.id.gridView) != null); // the extra keys' list
    }

    @Test
    public void thePlusOfTheTabsOpensANewSessionThroughQuickConnect() throws Exception {
        DrawerStart.paid(); // the tabs and autocomplete are paid features
        Connection server = ssh();
        TerminalActivity terminal = open(server);
        terminal.findViewById(R.id.terminal_quick_connect).performClick();
        idle(1000);
        ((EditText) terminal.findViewById(R.id.quick_connect_edit_text)).setText("ssh alice@127.0.0.1 -p " + server.getUri().getPort());
        terminal.findViewById(R.id.buttonConnect).performClick();
        idle(1000);
        Intent shown = SshSessionsTest.nextStarted(TerminalActivity.class);
        // Two sessions: the one open started and the one from quick connect.
        assertEquals(2, SessionManager.getInstance().getTerminalSessionIds().size());
        // Its tab, of a connection with no alias, shows the host.
        TerminalActivity second = Robolectric.buildActivity(TerminalActivity.class, shown).setup().get();
        TerminalFragmentPagerAdapter tabs = second.getPagerAdapter();
        // getPosition maps the new session's id to its tab, whose title must be the bare host.
        assertEquals("127.0.0.1", tabs.getPageTitle(tabs.getPosition((int) shown.getLongExtra("active_connection_item", -1))));

        // The local terminal of its list runs the device's shell.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        second.findViewById(R.id.terminal_quick_connect).performClick();
        idle(1000);
        RecyclerView suggestions = second.findViewById(R.id.suggestion_recycler_view);
        sessions.waitFor(() -> suggestion(suggestions, "Local Terminal") != null);
        suggestion(suggestions, "Local Terminal").performClick();
        // Takes the id from the next TerminalActivity intent, which quick connect sends for the
        // local terminal.
        int id = (int) SshSessionsTest.nextStarted(TerminalActivity.class).getLongExtra("active_connection_item", -1);
        sessions.waitFor(() -> SessionManager.getInstance().getTerminalSession(id) != null
                && SessionManager.getInstance().getTerminalSession(id).isConnected());
        sessions.emulator = SessionManager.getInstance().getTerminalSession(id).getEmulator();
        sessions.waitFor(() -> !sessions.screen().trim().isEmpty());
        SessionManager.getInstance().getTerminalSession(id).sendText("echo $((17*3))\n");
        sessions.waitFor(() -> Arrays.asList(sessions.screen().split("\n")).contains("51"));
    }

    /** The quick connect list's row with the given title, once listed. */
    private static View suggestion(RecyclerView list, String title) {
        // Only attached children are searched, so this gives null until the row is laid out; the
        // caller waits for a non-null result.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header_text);
            if (header != null && title.contentEquals(header.getText())) {
                return list.getChildAt(i).findViewById(R.id.clickable_layout);
            }
        }
        return null;
    }

    /** Opens the menu of the tab through its icon and picks the item. */
    private void pickFromTabMenu(View icon, int item) {
        icon.performClick();
        ListView list = (ListView) popup().getContentView();
        // getView builds the row for the item's index so it can be clicked; indexes 0 to 3 are
        // Clone, Colour scheme, Rename and Close, as the callers note.
        list.getAdapter().getView(item, null, list).performClick();
        idle(500);
    }

    @Test
    public void theTabMenuOpensOnTheTabShownAndEachItemActs() throws Exception {
        DrawerStart.paid(); // the tabs and autocomplete are paid features
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two local sessions give two tabs; the second screen is the one kept in lifecycle.
        open(local());
        TerminalActivity terminal = open(local());
        int shown = (int) terminal.getIntent().getLongExtra("active_connection_item", -1);
        TabLayout tabs = terminal.findViewById(R.id.terminal_tab_layout);
        // Only the tab of the shown session has its menu icon visible.
        assertEquals(View.GONE, tabs.getTabAt(0).getCustomView().findViewById(R.id.image).getVisibility());
        View icon = tabs.getTabAt(1).getCustomView().findViewById(R.id.image);
        assertEquals(View.VISIBLE, icon.getVisibility());

        pickFromTabMenu(icon, 2); // Rename
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.text)).setText("renamed");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals("renamed", tabs.getTabAt(1).getCustomView().<TextView>findViewById(R.id.title).getText().toString());

        Connection connection = SessionManager.getInstance().getActiveConnection(shown);
        String scheme = connection.getColorScheme();
        pickFromTabMenu(icon, 1); // Colour scheme
        GridView schemes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scheme_grid_view);
        // Picks the next scheme, wrapping round. With 5 schemes and the current one at index 4, (4
        // + 1) % 5 gives 0. A scheme not in the list has index -1 and also gives 0.
        schemes.performItemClick(null, (AttributeFactory.COLOR_SCHEMES.indexOf(scheme) + 1) % AttributeFactory.COLOR_SCHEMES.size(), 0);
        assertNotEquals(scheme, connection.getColorScheme());

        pickFromTabMenu(icon, 0); // Clone: its screen comes in front of this one
        sessions.waitFor(() -> SessionManager.getInstance().getTerminalSessionIds().size() == 3);
        // The screen is sent to the background before the session closes, so the tab change has to
        // be picked up when it comes back.
        lifecycle.pause().stop();
        SessionManager.getInstance().disconnectTerminalSession(shown, true); // as the session's notification closes it
        sessions.waitFor(() -> !SessionManager.getInstance().getTerminalSessionIds().contains(shown));
        idle(500);
        lifecycle.restart().resume(); // back in front, the closed session's tab is gone
        assertEquals(1, tabs.getTabCount());
        pickFromTabMenu(tabs.getTabAt(0).getCustomView().findViewById(R.id.image), 3); // the last tab's Close closes the screen
        // Closing the only tab finishes the screen, which finishes on its own thread of work, so
        // the test waits for it.
        sessions.waitFor(terminal::isFinishing);
    }

    /** Fingers at (x, x) each, for a pinch. */
    private static MotionEvent fingers(int action, float... xs) {
        // Each finger gets pointer id i and the same x and y, so the distance between two fingers
        // grows with the gap between their xs.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = coords[i].y = xs[i];
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void aPinchChangesTheFontSize() throws Exception {
        TerminalView view = open(local()).findViewById(R.id.terminalView);
        int before = view.getTerminalSettings().getFontSize();
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 10));
        // The second finger's down carries pointer index 1 in the action's index bits. The gap
        // between the fingers then grows from 190 to 390 to 590, a spreading pinch that should
        // enlarge the font.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 10, 400));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 10, 600));
        assertTrue(view.getTerminalSettings().getFontSize() > before);
    }

    @Test
    public void theSnippetsAndHistoryPanelsOpenAndAPickedSnippetRuns() throws Exception {
        // Added through the local database adapter, not the API one, with no server involved.
        AdapterRegistry.getInstance().getSnippetDBAdapter().add(new SnippetDBModel("answer", "echo snippet-$((6*7))", false));
        TerminalActivity terminal = open(local());
        // As a swipe from the screen's edge opens it.
        ((DrawerLayout) terminal.findViewById(R.id.terminal_drawer_layout)).openDrawer(GravityCompat.START, false);
        idle(1000);
        ViewPager pages = terminal.findViewById(R.id.commands_pager);
        assertEquals("History", pages.getAdapter().getPageTitle(1));
        // Page 0 of the commands pager is the snippets page, whose fragment view is the list
        // itself.
        RecyclerView snippets = (RecyclerView) ((TerminalPagerAdapter) pages.getAdapter()).getItem(0).requireView();
        sessions.waitFor(() -> snippets.getAdapter().getItemCount() == 1);
        idle(100);
        snippets.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The newline before snippet-42 requires it at the start of a line, as output, after the
        // row was tapped.
        sessions.waitFor(() -> sessions.screen().contains("\nsnippet-42"));
    }

    @Test
    public void closingAllSessionsClosesEach() throws Exception {
        // Sessions are started without building any activity; only SessionManager's ids are
        // watched.
        for (int i = 0; i < 3; i++) {
            TerminalConnectionManager.startTerminalSession(app, local());
        }
        sessions.waitFor(() -> SessionManager.getInstance().getTerminalSessionIds().size() == 3);
        SessionManager.getInstance().disconnectAllSessions();
        sessions.waitFor(() -> SessionManager.getInstance().getTerminalSessionIds().isEmpty());
    }

    /** As when sync asks for it: the SSH session is disconnected, the local one stays. */
    @Test
    public void closingTheRemoteSessionsDisconnectsTheSshOneOnly() throws Exception {
        TerminalConnectionManager.startTerminalSession(app, ssh());
        int id = (int) SshSessionsTest.nextStarted(TerminalActivity.class).getLongExtra("active_connection_item", -1);
        TerminalConnectionManager.startTerminalSession(app, local());
        sessions.waitFor(() -> SessionManager.getInstance().getTerminalSessionIds().size() == 2
                && SessionManager.getInstance().getTerminalSession(id) != null
                && SessionManager.getInstance().getTerminalSession(id).isConnected());
        // The session object is kept before disconnecting, so its isConnected can still be checked
        // after SessionManager drops its id.
        app.terminal.session.TerminalSession remote = SessionManager.getInstance().getTerminalSession(id);
        SessionManager.getInstance().disconnectAllRemoteSessions();
        sessions.waitFor(() -> !remote.isConnected() && SessionManager.getInstance().getTerminalSessionIds().size() == 1);
    }
}
