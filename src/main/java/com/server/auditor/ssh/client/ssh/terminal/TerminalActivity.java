/*
 * Builds the terminal screen from the sessions the SessionManager holds. Each session id gets an
 * activity-scoped TerminalSessionViewModel, filled with its terminal state and connection, and a
 * page in TerminalFragmentPagerAdapter, which the tabs controller mirrors. Page changes and
 * closed-session events both go through showSession, which points the SidePanelController at the
 * session under the current page. Key presses from the keyboard cover and the extra-keys popup
 * arrive through the KeyActionListener methods and go to the TerminalView of the shown page, which
 * is looked up afresh on each press. The completion buffer, table and popup are created here and
 * exposed through getters, and each fragment passes this activity to its CompletionCallback.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.model.IndexedSession;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier.KeyActionListener;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier.ModifierKey;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.AdditionalKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.KeyboardCoverAdapter;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.KeyboardCoverPopup;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionPopup;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionTable;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelManager;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.GestureListenerAdapter;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.SidePanelController;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.SidePanelFragment;
import com.server.auditor.ssh.client.ssh.terminal.tabs.TerminalTabsController;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.LocalUriHolder;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.completion.Word;
import app.terminal.session.SessionType;

/**
 * The terminal screen: a tab for each open terminal session, with the completion popup that the
 * sessions' completion callbacks fill. It opens on the session named by the intent's
 * "active_connection_item". The side panel (snippets and history, or quick connect from the tabs'
 * "+") acts on the session shown; the key button below the tabs opens the keys over the keyboard
 * on a tap and the extra keys on a long press, and the keys go to the session shown. A closed
 * session loses its tab, and the screen closes with the last one.
 */
public class TerminalActivity extends AppCompatActivity implements KeyActionListener {
    /**
     * Holds one page per session id; showSession, shownTerminal and getTerminalUri all map the
     * pager's current item to a session through it.
     */
    private TerminalFragmentPagerAdapter pagerAdapter;
    private TerminalTabsController tabsController;
    private SidePanelController sidePanelController;
    private SidePanelFragment sidePanel;
    /**
     * Kept so that a second tap on the key button can find and dismiss the cover it opened; null
     * until the first tap.
     */
    private KeyboardCoverPopup keyboardCover;
    /**
     * Created with the activity, so its list already exists when onCreate wraps it in
     * completionAdapter.
     */
    private final CompletionBuffer completionBuffer = new CompletionBuffer();
    private CompletionTable completionAdapter;
    private CompletionPopup completionPopup;

    /** The completion candidates shown now; the completion table reads this list. */
    public static final class CompletionBuffer {
        private final List<Word> items = new ArrayList<>();

        /**
         * Returns the live list, not a copy, so whatever is added or removed here is what the
         * table built on it shows.
         */
        public List<Word> getItems() {
            return items;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, because Android applies a
        // theme only to views inflated after it is set.
        ThemeUtils.setThemeById(this, TermiusStorage.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal_activity);

        pagerAdapter = new TerminalFragmentPagerAdapter(getSupportFragmentManager());
        SessionManager sessionManager = SessionManager.getInstance();
        // Each model is filled before its page is added, because TerminalFragment.onViewCreated
        // reads the terminal state from this same model, keyed by session id, when the page's view
        // is built.
        for (int sessionId : sessionManager.getTerminalSessionIds()) {
            TerminalSessionViewModel model = TerminalFragment.getSessionModel(this, sessionId);
            model.setTerminalState(sessionManager.getTerminalSession(sessionId));
            model.setConnection(sessionManager.getActiveConnection(sessionId));
            pagerAdapter.addSession(sessionId, model.getConnection());
        }
        ScrollableViewPager viewPager = findViewById(R.id.terminal_view_pager);
        viewPager.setAdapter(pagerAdapter);

        DrawerLayout drawer = findViewById(R.id.terminal_drawer_layout);
        // The drawer listener reads the sidePanel field only when the drawer moves, and by then
        // the field has been assigned below.
        sidePanelController = new SidePanelController(this, view -> drawer.closeDrawers(), drawer,
                new DrawerLayout.SimpleDrawerListener() {
                    // The side panel reopens its current panel when the drawer opens and is given
                    // no panel when the drawer closes.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        sidePanel.reopenCurrentPanel();
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        sidePanel.showPanel(null);
                    }
                });
        sidePanel = new SidePanelFragment();
        sidePanel.setSidePanelManager(sidePanelController);
        getSupportFragmentManager().beginTransaction().replace(R.id.terminal_side_panel_frame, sidePanel).commit();

        tabsController = new TerminalTabsController((ViewGroup) findViewById(android.R.id.content), pagerAdapter);
        tabsController.setupWithScrollablePager(viewPager);
        // The panel is set to quick connect before the drawer opens, so the listener's
        // onDrawerOpened then reopens that panel.
        tabsController.setOnAddClickListener(view -> {
            sidePanel.showPanel(SidePanelManager.PanelType.QC);
            drawer.openDrawer(GravityCompat.START);
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the side panel on the session that has just scrolled into view.
                showSession(position);
            }
        });

        // The extra is read as a long and narrowed to an int session id, with -1 looked up when it
        // is missing. Only a non-negative position moves the pager and the tab strip together.
        int position = pagerAdapter.getPosition((int) getIntent().getLongExtra("active_connection_item", -1));
        if (position >= 0) {
            viewPager.setCurrentItem(position);
            tabsController.selectTab(position);
        }
        // Called even when no position matched, so the side panel is bound to a session from the
        // start; on an empty adapter it only refreshes the titles.
        showSession(viewPager.getCurrentItem());
        // Paired with unregister in onDestroy; onSessionClosed can be delivered from this point
        // on.
        EventBusHolder.getEventBus().register(this);

        // The table is given the buffer's own list, so changes made through getCompletionBuffer
        // show up in the table.
        completionAdapter = new CompletionTable(completionBuffer.getItems());
        completionPopup = new CompletionPopup(this, completionAdapter);

        View keys = findViewById(R.id.keyTextView);
        GestureDetector keysGestures = new GestureDetector(this, new GestureListenerAdapter() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets GestureDetector report the tap or long
                // press that follows.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap toggles. A cover that is showing is dismissed; otherwise a fresh cover is
                // built from the default shortcuts, with this activity as its key listener, and
                // shown at the bottom.
                if (keyboardCover != null && keyboardCover.isShowing()) {
                    keyboardCover.dismiss();
                } else {
                    keyboardCover = new KeyboardCoverPopup(keys, TerminalActivity.this, new KeyboardCoverAdapter(
                            TerminalActivity.this, Arrays.asList(DefaultShortcuts.DEFAULT_SHORTCUTS),
                            "terminal_style_setting", TerminalActivity.this),
                            getResources().getDimensionPixelSize(R.dimen.key_column_width));
                    keyboardCover.showAtBottom();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The shortcuts are copied into one list, and the popup's reported index is looked
                // up in that same list. For example, position 0 sends extraKeys.get(0) through
                // onKeySent.
                ArrayList<String> extraKeys = new ArrayList<>(Arrays.asList(DefaultShortcuts.extraShortcuts));
                AdditionalKeysPopup popup = new AdditionalKeysPopup(TerminalActivity.this, extraKeys);
                popup.setListener(position -> onKeySent(extraKeys.get(position)));
                popup.showAtTouch(keys, e);
            }
        });
        // All touches on the key button pass through the gesture detector, which tells a tap from
        // a long press.
        keys.setOnTouchListener(new TouchForwarder(keysGestures::onTouchEvent));
    }

    /** The tab shown: its menu icon, and the session that the side panel acts on. */
    private void showSession(int position) {
        // Titles are refreshed even when the position is out of range, as happens after the last
        // tab closes.
        tabsController.refreshTabTitles();
        // Guards against a position past the last page, for example position 0 when no pages
        // remain.
        if (position < pagerAdapter.getCount()) {
            int sessionId = pagerAdapter.getSessionId(position);
            sidePanelController.setSessionId(sessionId);
            sidePanelController.setConnection(TerminalFragment.getSessionModel(this, sessionId).getConnection());
        }
    }

    /** The terminal view of the tab shown, or null while it has none. */
    private TerminalView shownTerminal() {
        // The pager is looked up on each call rather than kept in a field.
        ScrollableViewPager viewPager = findViewById(R.id.terminal_view_pager);
        TerminalFragment fragment = pagerAdapter.getItemAt(viewPager.getCurrentItem());
        // A page that has not built its view yet, or whose view was destroyed, gives null.
        return fragment == null || fragment.getView() == null ? null
                : (TerminalView) fragment.getView().findViewById(R.id.terminalView);
    }

    /**
     * A key by the name it shows: Ctrl and Alt hold for the next key, "^C" is a Ctrl combination,
     * a named key (Esc, Tab, the arrows, Home, End, PgUp, PgDn, Del, F1 to F12) is pressed on the
     * terminal, and anything else is typed.
     */
    @Override
    public void onKeySent(String value) {
        TerminalView terminal = shownTerminal();
        // With no terminal view shown, the key is dropped.
        if (terminal == null) {
            return;
        }
        // Ctrl and Alt only set the view's modifier state; nothing is sent to the session here.
        if (ModifierKey.Ctrl.name().equals(value)) {
            terminal.setUseCtrl(true, false);
        } else if (ModifierKey.Alt.name().equals(value)) {
            terminal.setUseAlt(true, false);
        } else if (value.length() == 2 && value.charAt(0) == '^') {
            onCtrlKeySent(value.substring(1));
        } else if (NAMED_KEYS.containsKey(value)) {
            // Only the key-down event is dispatched. For example, "F3" maps to KEYCODE_F1 + 2.
            terminal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, NAMED_KEYS.get(value)));
        } else {
            // "Tab" has no entry in NAMED_KEYS, so it reaches this branch and is sent as a tab
            // character; any other name is sent as its own text.
            terminal.sendText("Tab".equals(value) ? "\t" : value);
        }
    }

    @Override
    public void onCtrlKeySent(String value) {
        TerminalView terminal = shownTerminal();
        if (terminal != null && terminal.getTerminalSession() != null) {
            // The first character is lower-cased before it is sent with Ctrl, so "C" and "c" send
            // the same key. The value must be non-empty.
            terminal.getTerminalSession().sendKey(value.toLowerCase().charAt(0), true, false);
        }
    }

    @Override
    public void onAltKeySent(String value) {
        TerminalView terminal = shownTerminal();
        if (terminal != null && terminal.getTerminalSession() != null) {
            // Unlike the Ctrl path, the character keeps its case.
            terminal.getTerminalSession().sendKey(value.charAt(0), false, true);
        }
    }

    /** The named keys, pressed on the terminal as Android's keys. */
    private static final Map<String, Integer> NAMED_KEYS = new HashMap<>();

    static {
        NAMED_KEYS.put("Esc", KeyEvent.KEYCODE_ESCAPE);
        NAMED_KEYS.put("Del", KeyEvent.KEYCODE_FORWARD_DEL);
        NAMED_KEYS.put("Home", KeyEvent.KEYCODE_MOVE_HOME);
        NAMED_KEYS.put("End", KeyEvent.KEYCODE_MOVE_END);
        NAMED_KEYS.put("PgUp", KeyEvent.KEYCODE_PAGE_UP);
        NAMED_KEYS.put("PgDn", KeyEvent.KEYCODE_PAGE_DOWN);
        NAMED_KEYS.put("\u2191", KeyEvent.KEYCODE_DPAD_UP);
        NAMED_KEYS.put("\u2193", KeyEvent.KEYCODE_DPAD_DOWN);
        NAMED_KEYS.put("\u2190", KeyEvent.KEYCODE_DPAD_LEFT);
        NAMED_KEYS.put("\u2192", KeyEvent.KEYCODE_DPAD_RIGHT);
        // Android numbers KEYCODE_F1 to KEYCODE_F12 in sequence, so F1 maps to KEYCODE_F1 and F12
        // to KEYCODE_F1 + 11.
        for (int i = 1; i <= 12; i++) {
            NAMED_KEYS.put("F" + i, KeyEvent.KEYCODE_F1 + i - 1);
        }
    }

    /**
     * Delivered on the main thread, so the pager and tabs can be changed here directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionClosed(IndexedSession session) {
        // Closes of other session types leave the tabs alone.
        if (session.session == SessionType.Terminal) {
            pagerAdapter.removeSession(session.index);
            // After the removal another page becomes current, and the side panel is moved to it.
            showSession(((ViewPager) findViewById(R.id.terminal_view_pager)).getCurrentItem());
            // The screen closes once no terminal tabs remain.
            if (pagerAdapter.getCount() == 0) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops close events from reaching an activity that is being torn
        // down.
        EventBusHolder.getEventBus().unregister(this);
        // The completion popup is dismissed so that it is not left showing once the activity is
        // destroyed.
        completionPopup.dismiss();
        super.onDestroy();
    }

    public TerminalFragmentPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public CompletionBuffer getCompletionBuffer() {
        return completionBuffer;
    }

    public CompletionTable getCompletionAdapter() {
        return completionAdapter;
    }

    public CompletionPopup getCompletionPopup() {
        return completionPopup;
    }

    /** The address of the connection of the tab shown, or the local address when it has none. */
    public URI getTerminalUri() {
        // Falls back to the local address in three cases: no page, no connection, or a connection
        // without a URI.
        ScrollableViewPager viewPager = findViewById(R.id.terminal_view_pager);
        TerminalFragment fragment = pagerAdapter.getItemAt(viewPager.getCurrentItem());
        Connection connection = fragment == null ? null : fragment.getConnection();
        return connection != null && connection.getUri() != null ? connection.getUri() : LocalUriHolder.getLocalUri();
    }
}
