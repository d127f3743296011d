package com.server.auditor.ssh.client.callbacks;

/**
 * A screen that loads from the local database and, when its load waits for a sync, starts it once
 * the sync has finished.
 */
public interface SyncMarker {

    /**
     * Called after a sync ends, so a load that waited for it can run now.
     */
    void onSyncFinished();
}
