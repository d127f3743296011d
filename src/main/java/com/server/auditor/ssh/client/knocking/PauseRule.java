/*
 * A knocking step that stands for a pause, keeping its milliseconds as the index.
 */
package com.server.auditor.ssh.client.knocking;

public class PauseRule extends ForwardRule {
    public PauseRule(int ms) {
        super(ms);
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.Pause;
    }
}
