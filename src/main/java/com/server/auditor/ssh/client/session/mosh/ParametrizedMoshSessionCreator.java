/*
 * Builds a Mosh client transport as the terminal session from a host, a port and a key supplied at
 * construction.
 */
package com.server.auditor.ssh.client.session.mosh;

import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;

import app.terminal.session2.TerminalSession;
import com.server.auditor.ssh.client.session.creation.SessionCreator;
import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;

import java.util.ArrayList;
import java.util.List;

public class ParametrizedMoshSessionCreator implements SessionCreator<TerminalSession> {

    private String host;
    private String port;
    private String key;

    public ParametrizedMoshSessionCreator(String host, String port, String key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    @Override
    public TerminalSession create() {
        List<String> args = new ArrayList<>();
        args.add("mosh_client_bin");
        args.add(host);
        args.add(port);

        List<String> envVars = new ArrayList<>();
        envVars.add(String.format("MOSH_KEY=%s", key));
        envVars.add(String.format("TERMINFO=%s", BinaryInstaller.getTerminfoDirectory()));


        // Integer.valueOf parses the port string and throws NumberFormatException if it is null or
        // not numeric, so create needs a decimal port. The host and key are passed through
        // unchanged.
        return new MoshClientSessionTransport(host, Integer.valueOf(port), key);
    }
}
