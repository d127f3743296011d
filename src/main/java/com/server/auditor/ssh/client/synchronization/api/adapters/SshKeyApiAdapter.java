package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * Binds the generic sync operations to the SSH key table.
 */
public class SshKeyApiAdapter extends ApiAdapterAbstract<SshKeyDBModel> {

    /**
     * Adds nothing of its own; it only hands the key table to the shared code.
     */
    public SshKeyApiAdapter(SshKeyDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
