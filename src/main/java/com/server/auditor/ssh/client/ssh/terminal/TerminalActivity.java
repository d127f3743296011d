package com.server.auditor.ssh.client.ssh.terminal;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionPopup;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionTable;
import com.server.auditor.ssh.client.ssh.terminal.tabs.TerminalTabsController;
import com.server.auditor.ssh.client.utils.LocalUriHolder;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import app.completion.Word;

/**
 * The terminal screen: a tab for each open terminal session, with the completion popup that the
 * sessions' completion callbacks fill. It opens on the session named by the intent's
 * "active_connection_item".
 */
public class TerminalActivity extends AppCompatActivity {
    private TerminalFragmentPagerAdapter pagerAdapter;
    private TerminalTabsController tabsController;
    private final CompletionBuffer completionBuffer = new CompletionBuffer();
    private CompletionTable completionAdapter;
    private CompletionPopup completionPopup;

    /** The completion candidates shown now; the completion table reads this list. */
    public static final class CompletionBuffer {
        private final List<Word> items = new ArrayList<>();

        public List<Word> getItems() {
            return items;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal_activity);

        pagerAdapter = new TerminalFragmentPagerAdapter(getSupportFragmentManager());
        SessionManager sessionManager = SessionManager.getInstance();
        for (int sessionId : sessionManager.getTerminalSessionIds()) {
            TerminalSessionViewModel model = TerminalFragment.getSessionModel(this, sessionId);
            model.setTerminalState(sessionManager.getTerminalSession(sessionId));
            model.setConnection(sessionManager.getActiveConnection(sessionId));
            pagerAdapter.addSession(sessionId, model.getConnection());
        }
        ScrollableViewPager viewPager = findViewById(R.id.terminal_view_pager);
        viewPager.setAdapter(pagerAdapter);

        tabsController = new TerminalTabsController((ViewGroup) findViewById(android.R.id.content), pagerAdapter);
        tabsController.setupWithScrollablePager(viewPager);
        tabsController.refreshTabTitles();

        int position = pagerAdapter.getPosition((int) getIntent().getLongExtra("active_connection_item", -1));
        if (position >= 0) {
            viewPager.setCurrentItem(position);
            tabsController.selectTab(position);
        }

        completionAdapter = new CompletionTable(completionBuffer.getItems());
        completionPopup = new CompletionPopup(this, completionAdapter);
    }

    @Override
    protected void onDestroy() {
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
        ScrollableViewPager viewPager = findViewById(R.id.terminal_view_pager);
        TerminalFragment fragment = pagerAdapter.getItemAt(viewPager.getCurrentItem());
        Connection connection = fragment == null ? null : fragment.getConnection();
        return connection != null && connection.getUri() != null ? connection.getUri() : LocalUriHolder.getLocalUri();
    }
}
