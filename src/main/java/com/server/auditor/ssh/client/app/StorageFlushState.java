/*
 * Holds a count of pending analytics events and a dirty flag; flushPending drains the count by
 * sending events to the tracker.
 */
package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

public final class StorageFlushState {
    private int count;
    private boolean dirty;

    public final int getCount() {
        return count;
    }

    public final boolean getDirty() {
        return dirty;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    // Replays each pending event on the tracker, counting down as it goes.
    public final void flushPending(AnalyticsTracker analyticsTracker) {
        // A count of 3 sends three events and leaves 0; a zero or negative count sends none.
        while (count > 0) {
            analyticsTracker.sendPendingEvent();
            count--;
        }
    }
}
