/*
 * Turns each port knocking record of a bulk sync into a local row tied to a local host, and
 * removes the ones the server lists as deleted. The host is resolved before anything is built, so
 * a host must already be stored locally for its knocking sequences to be kept.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingFullData;

/**
 * Merges port knocking sequences from a bulk sync; one whose host is not stored locally is dropped.
 */
public class BulkMergePortKnockings extends BulkDataMergeService<PortKnockingFullData> {

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.portKnockings) {
            AdapterRegistry.getInstance().getPortKnockingDBAdapter().removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(PortKnockingFullData data) {
        if (data == null) {
            return;
        }
        AdapterRegistry registry = AdapterRegistry.getInstance();
        Long hostId = localId(registry.getHostsDBAdapter(), data.getHost());
        // A host that resolves to no local id ends the merge here: nothing is stored and no
        // existing row for this record is touched.
        if (hostId == null) {
            return;
        }
        PortKnockingDBModel model = new PortKnockingDBModel(data.getLabel(), data.getKnocking(), hostId);
        model.setIdOnServer((long) data.getId());
        model.setStatus(0);
        model.setUpdatedAtTime(data.getUpdatedAt());
        store(registry.getPortKnockingDBAdapter(), model, data.getLocalId(), data.getId());
    }

    @Override
    public void mergeFirstTime(PortKnockingFullData item) {
        mergeDefaultTime(item);
    }
}
