package com.server.auditor.ssh.client.utils.sync;

import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.connection.HostRepository;

/**
 * The registry's host manager: saving, changing and deleting hosts, each change followed by a sync
 * through the given helper. Its callers use it as the HostRepository.
 */
public class SyncTaskManager extends HostRepository {

    /**
     * Adds nothing to HostRepository; the helper goes straight to its constructor.
     */
    public SyncTaskManager(SyncServiceHelper syncServiceHelper) {
        super(syncServiceHelper);
    }
}
