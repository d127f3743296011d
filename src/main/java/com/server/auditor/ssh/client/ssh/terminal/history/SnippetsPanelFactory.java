/*
 * Builds the commands side panel for a terminal controller. Both of the panel's lists send a
 * chosen snippet's script to the controller's terminal session. After each non-null choice it
 * invokes the controller's navigation click listener.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.SharedPreferences;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.SidePanelController;

import app.terminal.session.TerminalSession;

public class SnippetsPanelFactory implements SidePanelFactory {
    @Override
    public SidePanel createPanel(final SidePanelController terminalController) {
        TerminalSession session = SessionManager.getInstance().getTerminalSession(terminalController.getSessionId());
        ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(terminalController.getSessionId());
        CommandsFragment fragment = new CommandsFragment();
        // History and connection type are set only when a terminal session exists for the
        // controller's session id; otherwise the fragment starts with neither.
        if (session != null) {
            fragment.setHistoryCommands(activeConnection.getHistoryCommands());
            fragment.setConnectionType(terminalController.getConnection().getType());
        }

        // Snippets and history share one handler, so both lists execute the same way.
        fragment.setSnippetSelectListener(snippet -> executeSnippet(snippet, terminalController));
        fragment.setHistorySelectListener(snippet -> executeSnippet(snippet, terminalController));
        return fragment;
    }

    private void executeSnippet(SnippetItem snippet, SidePanelController terminalController) {
        if (snippet == null) return;

        // The session is looked up again at selection time, not captured when the panel is
        // created.
        TerminalSession session = SessionManager.getInstance().getTerminalSession(terminalController.getSessionId());
        SharedPreferences preferences = TermiusStorage.getInstance().getPreferences();

        if (session != null) {
            // With the setting on, which is the default, a newline follows the script; with it off
            // the script is only typed in.
            if (preferences.getBoolean("key_sidepanel_command_execute", true)) {
                session.sendText(snippet.getScript() + "\n");
            } else {
                session.sendText(snippet.getScript());
            }
        }

        // Runs for every non-null snippet, even when no session was found.
        terminalController.getNavigationClickListener().onClick(null);
    }
}
