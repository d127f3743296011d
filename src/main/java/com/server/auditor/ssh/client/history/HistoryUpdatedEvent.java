/*
 * Tells listeners the history changed. Its flag reports whether more pages remain, and defaults to
 * false.
 */
package com.server.auditor.ssh.client.history;

public class HistoryUpdatedEvent {
    private boolean updated = false;

    public HistoryUpdatedEvent(boolean updated) {
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }

    public HistoryUpdatedEvent() {}
}
