/*
 * Turns each group record of a bulk sync into a local group row, and removes the groups the server
 * lists as deleted. mergeDefaultTime builds the model and maps the parent group and the SSH and
 * Telnet configs from server ids to local ids with localId. It then hands the model to store with
 * both the record's local id and its server id. mergeFirstTime takes the same path.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;

/**
 * Merges groups from a bulk sync; parents must come first (see ReorderGroupUtil).
 */
public class BulkMergeGroups extends BulkDataMergeService<GroupFullData> {

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.groups) {
            AdapterRegistry.getInstance().getGroupDBAdapter().removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(GroupFullData data) {
        if (data == null) {
            return;
        }
        AdapterRegistry registry = AdapterRegistry.getInstance();
        GroupDBModel model = new GroupDBModel(data.getLabel());
        model.setIdOnServer((long) data.getId());
        model.setStatus(0);
        model.setUpdatedAtTime(data.getUpdatedAt());
        // A null shared flag counts as false; unboxing it directly would throw
        // NullPointerException.
        model.setShared(data.getShared() != null && data.getShared());
        model.setParentGroupId(localId(registry.getGroupDBAdapter(), data.getParentGroup()));
        model.setSshConfigId(localId(registry.getSshConfigDBAdapter(), data.getSshConfig()));
        model.setTelnetConfigId(localId(registry.getTelnetConfigDBAdapter(), data.getTelnetConfig()));
        store(registry.getGroupDBAdapter(), model, data.getLocalId(), data.getId());
    }

    @Override
    public void mergeFirstTime(GroupFullData item) {
        mergeDefaultTime(item);
    }
}
