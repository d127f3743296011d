/*
 * Base for one step in a knocking sequence: an int index plus a protocol that each subclass
 * supplies.
 */
package com.server.auditor.ssh.client.knocking;

public abstract class ForwardRule {
    /**
     * PauseRule stores its millisecond argument here.
     */
    private int index = 0;

    public ForwardRule(int index) {
        this.index = index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public abstract Protocol getProtocol();
}
