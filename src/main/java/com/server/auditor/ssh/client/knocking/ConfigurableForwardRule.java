/*
 * A forward rule whose protocol is held in a field and can be changed after it is created, unlike
 * the subclasses that hard-code TCP, UDP or Pause.
 */
package com.server.auditor.ssh.client.knocking;

public class ConfigurableForwardRule extends ForwardRule {
    private Protocol protocol;

    public ConfigurableForwardRule(int index, Protocol protocol) {
        super(index);
        this.protocol = protocol;
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Gives "index:PROTOCOL", for example "22:TCP", or "500:" for a pause, because the Pause name
     * is replaced by an empty string.
     */
    @Override
    public String toString() {
        String protocolString = this.protocol.name();
        if (protocol == Protocol.Pause) {
            protocolString = "";
        }

        return this.getIndex() + ":" + protocolString;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }
}
