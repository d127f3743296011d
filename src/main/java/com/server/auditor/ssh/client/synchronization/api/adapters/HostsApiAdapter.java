/*
 * Routes host adds, edits and deletions through the shared status-marking logic backed by the
 * hosts database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;

public class HostsApiAdapter extends ApiAdapterAbstract<HostDBModel> {

    public HostsApiAdapter(HostsDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
