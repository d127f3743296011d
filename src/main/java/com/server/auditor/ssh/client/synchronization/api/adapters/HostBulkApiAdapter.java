/*
 * Collects hosts for a bulk sync request. Rows with status 1 and no local config id are read with
 * their external references, and each one becomes a HostBulk built by one of two creators. Hosts
 * with server id -1 go through the local creator and all others through the remote creator,
 * keeping the query's order.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.AdapterInterface;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;

import java.util.ArrayList;
import java.util.List;

public class HostBulkApiAdapter extends BulkApiAdapter<HostBulk, HostDBModel> {

    public HostBulkApiAdapter(AdapterInterface<HostDBModel> dbAdapter,
                              BulkItemCreator<HostBulk, HostDBModel> localItemCreator,
                              BulkItemCreator<HostBulk, HostDBModel> remoteItemCreator) {
        super(dbAdapter, localItemCreator, remoteItemCreator);
    }

    @Override
    public List<HostBulk> getUpdateModels() {
        // Builds the where clause "status = 1 AND local_config_id is NULL" from its parts.
        String selection = String.format("%s = %s AND %s is NULL", "status",
                1, "local_config_id");
        List<HostDBModel> itemsForSyncPartition = mAdapter.getItemListWithExternalReferences(selection);
        // The list is sized up front because every queried row yields exactly one bulk item.
        List<HostBulk> resultPartition = new ArrayList<HostBulk>(itemsForSyncPartition.size());

        for (HostDBModel dbModel : itemsForSyncPartition) {
            if (dbModel.getIdOnServer() == -1L)
                resultPartition.add(mLocalCreator.createItem(dbModel));
            else resultPartition.add(mRemoteCreator.createItem(dbModel));
        }

        return resultPartition;
    }
}
