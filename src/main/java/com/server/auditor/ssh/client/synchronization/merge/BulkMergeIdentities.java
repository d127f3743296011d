/*
 * Turns each identity record of a bulk sync into a local identity row, with its SSH key resolved
 * to a local id, and removes the identities the server lists as deleted. Both merge entry points
 * take the same path, ending in store with the record's local and server ids.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;

/**
 * Merges identities from a bulk sync, pointing them at the local rows of their keys.
 */
public class BulkMergeIdentities extends BulkDataMergeService<IdentityFullData> {

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.identities) {
            AdapterRegistry.getInstance().getIdentityDBAdapter().removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(IdentityFullData data) {
        if (data == null) {
            return;
        }
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // The server's key id is resolved through the SSH key adapter as it stands when this
        // record is merged.
        IdentityDBModel model = new IdentityDBModel(data.getUsername(), data.getPassword(),
                data.getLabel(), localId(registry.getSshKeyDBAdapter(), data.getSshKeyId()),
                data.isVisible());
        model.setIdOnServer((long) data.getId());
        model.setStatus(0);
        model.setUpdatedAtTime(data.getUpdatedAt());
        // A null shared flag is stored as false.
        model.setShared(data.getShared() != null && data.getShared());
        store(registry.getIdentityDBAdapter(), model, data.getLocalId(), data.getId());
    }

    @Override
    public void mergeFirstTime(IdentityFullData item) {
        mergeDefaultTime(item);
    }
}
