/*
 * Supplies transports for port-forwarding sessions. The creator keeps the SSH options through its
 * base class along with one rule, and each create call builds a new transport from those options
 * and attaches that rule, so a later connect on the transport finds a rule set.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.core.creation.transport.ssh.base.TransportCreator;

/**
 * Creates a {@link PortForwardingSessionTransport} for the given port forwarding rule.
 */
public final class PortForwardingTransportCreator extends TransportCreator<PortForwardingSessionTransport> {

    private IPFRule portForwardingRule;

    public PortForwardingTransportCreator(SshOptions sshOptions, IPFRule portForwardingRule) {
        super(sshOptions);
        this.portForwardingRule = portForwardingRule;
    }

    @Override
    public PortForwardingSessionTransport create() {
        PortForwardingSessionTransport transport = new PortForwardingSessionTransport(mSshOptions);
        transport.setPortForwardingRule(portForwardingRule);
        return transport;
    }
}
