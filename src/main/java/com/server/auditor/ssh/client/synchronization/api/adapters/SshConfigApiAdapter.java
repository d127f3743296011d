package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

/**
 * Binds the generic sync operations to the SSH config table.
 */
public class SshConfigApiAdapter extends ApiAdapterAbstract<SshRemoteConfigDBModel> {

    /**
     * Adds nothing of its own; it only hands the SSH config table to the shared code.
     */
    public SshConfigApiAdapter(SshConfigDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
