/*
 * A knocking step whose protocol is fixed as UDP, with the index given.
 */
package com.server.auditor.ssh.client.knocking;

public class UdpRule extends ForwardRule {

    public UdpRule(int index) {
        super(index);
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.UDP;
    }
}
