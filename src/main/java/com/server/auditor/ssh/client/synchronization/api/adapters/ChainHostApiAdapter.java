/*
 * Binds the shared status-stamping add, edit and delete operations to chain host rows through
 * their database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;

public class ChainHostApiAdapter extends ApiAdapterAbstract<ChainHostsDBModel> {
    public ChainHostApiAdapter(ChainHostsDBAdapter chainHostsDBAdapter) {
        super(chainHostsDBAdapter);
    }
}
