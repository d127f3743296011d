/*
 * A knocking step whose protocol is fixed as TCP, with the index given.
 */
package com.server.auditor.ssh.client.knocking;

public class TcpRule extends ForwardRule {

    public TcpRule(int index) {
        super(index);
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.TCP;
    }
}
