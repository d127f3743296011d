/*
 * Connects port knocking rows to the inherited add, edit and delete operations, which stamp a
 * status before writing to the database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnockingApiAdapter extends ApiAdapterAbstract<PortKnockingDBModel> {

    public PortKnockingApiAdapter(PortKnockingDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
