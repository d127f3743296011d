package com.server.auditor.ssh.client.utils.sync;

import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

/**
 * The registry's host manager: saving, changing and deleting hosts, each change followed by a sync
 * through the given helper. Its callers use it as the HostRepository (utils.connection), which it
 * extends once that class compiles (it waits for the session manager).
 */
public class SyncTaskManager {

    private final SyncServiceHelper mSyncServiceHelper;

    public SyncTaskManager(SyncServiceHelper syncServiceHelper) {
        mSyncServiceHelper = syncServiceHelper;
    }
}
