package com.server.auditor.ssh.client.session.mosh;

import app.session.base.NullTerminalSession;
import app.terminal.model.TransportType;
import app.terminal.core.transport.generic.session.TerminalSessionTransport;
import com.server.auditor.ssh.client.session.creation.SessionCreator;

/**
 * Placeholder Mosh transport that performs no I/O until real parameters are known.
 */
public class MoshSessionCreator implements SessionCreator<TerminalSessionTransport> {
    @Override
    public TerminalSessionTransport create() {
        // Tagged as MOSH so callers can still identify the transport type.
        return new NullTerminalSession(TransportType.MOSH);
    }
}
