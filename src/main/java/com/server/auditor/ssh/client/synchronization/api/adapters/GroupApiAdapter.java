/*
 * Applies the inherited status-stamping add, edit and delete operations to group rows through the
 * group database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;

public class GroupApiAdapter extends ApiAdapterAbstract<GroupDBModel> {

    public GroupApiAdapter(GroupDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
