/*
 * Returns a NullTerminalSession marked with the MOSH transport type, so there is a session object
 * but no live connection behind it.
 */
package com.server.auditor.ssh.client.session.mosh;

import app.session.base.NullTerminalSession;
import app.terminal.model.TransportType;
import app.terminal.session2.TerminalSession;
import com.server.auditor.ssh.client.session.creation.SessionCreator;

public class MoshSessionCreator implements SessionCreator<TerminalSession> {
    @Override
    public TerminalSession create() {
        return new NullTerminalSession(TransportType.MOSH);
    }
}
