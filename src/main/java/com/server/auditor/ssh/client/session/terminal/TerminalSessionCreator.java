/*
 * Builds a full terminal session around an inner transport session and records it in the session
 * store. createImpl gets the transport from the given SessionCreator and tags it with the session
 * type. It wraps the transport with the grid size, pixel size and name, applies scrollback and
 * text attributes, then saves it under the session id. The setters are read only inside
 * createImpl, so they must be called before create() to have any effect.
 */
package com.server.auditor.ssh.client.session.terminal;

import app.settings.TextAttributes;
import app.terminal.model.TerminalType;
import app.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.session.creation.AbstractSessionCreator;
import com.server.auditor.ssh.client.session.creation.SessionCreator;
import com.server.auditor.ssh.client.session.store.SessionStore;

import java.io.IOException;

public final class TerminalSessionCreator extends AbstractSessionCreator<TerminalSession, app.terminal.session2.TerminalSession> {
    private final int columns;
    private final int rows;
    private int height;
    private int width;
    private final TextAttributes emulationConfig;
    private int historySize;
    private String sessionName;
    private TerminalType sessionType;
    private boolean persistent;

    public TerminalSessionCreator(long sessionId,
                                  SessionStore sessionStorage,
                                  int columns,
                                  int rows,
                                  int width, int height,
                                  TextAttributes emulationConfig,
                                  SessionCreator<app.terminal.session2.TerminalSession> creator) {
        super(sessionId, sessionStorage, creator);
        this.columns = columns;
        this.rows = rows;
        this.height = height;
        this.width = width;
        this.emulationConfig = emulationConfig;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    @Override
    protected TerminalSession createImpl(long sessionId, SessionStore sessionStorage, SessionCreator<app.terminal.session2.TerminalSession> creator) throws IOException {
        final app.terminal.session2.TerminalSession terminal = creator.create();

        terminal.setTerminalSessionType(sessionType);

        final TerminalSession terminalSession = new TerminalSession(columns, rows, width, height, terminal, sessionName);
        // A history size of 0 or less, including the unset default, keeps the session's own
        // scrollback size.
        if (historySize > 0)
            terminalSession.setScrollbackSize(historySize);
        terminalSession.getEmulator().setAttributes(emulationConfig);
        // Saving comes last, so the store receives a fully configured session, and the persistent
        // flag (false unless setPersistent was called) goes to the store unchanged.
        sessionStorage.saveTerminalSession(sessionId, terminalSession, persistent);
        return terminalSession;
    }

    public void setSessionType(TerminalType sessionType) {
        this.sessionType = sessionType;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
