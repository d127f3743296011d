/*
 * Event carrying one flag; CommandsFragment hides its bottom switcher while the flag is true.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

public class ActionModeEvent {
    private boolean active;

    public ActionModeEvent(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
