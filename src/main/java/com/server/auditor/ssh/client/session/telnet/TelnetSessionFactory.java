/*
 * Builds terminal sessions for Telnet connections. The options given to the constructor are kept
 * and passed, with the Telnet transport type, to a new TransportSession on each create call.
 */
package com.server.auditor.ssh.client.session.telnet;

import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;
import com.server.auditor.ssh.client.session.creation.SessionCreator;

import app.terminal.session2.TerminalSession;
import app.terminal.model.TransportType;
import lib.terminal.core.session.impl.TransportSession;

public class TelnetSessionFactory implements SessionCreator<TerminalSession> {

    private TelnetOptions telnetOptions;

    public TelnetSessionFactory(TelnetOptions telnetOptions) {
        this.telnetOptions = telnetOptions;
    }

    @Override
    public TerminalSession create() {
        return new TransportSession(TransportType.Telnet, telnetOptions);
    }
}
