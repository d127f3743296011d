/*
 * Turns each host record of a bulk sync into a local host row, and removes the hosts the server
 * lists as deleted. The record's group and its SSH and Telnet configs are resolved to local row
 * ids through their adapters before the model is built, so those rows are looked up as they stand
 * at that moment. The model then goes to store with the record's local and server ids.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithoutForeign;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;

/**
 * Merges hosts from a bulk sync, pointing them at the local rows of their group and configs.
 */
public class BulkMergeHosts extends BulkDataMergeService<HostFullData> {

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.hosts) {
            AdapterRegistry.getInstance().getHostsDBAdapter().removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(HostFullData data) {
        if (data == null) {
            return;
        }
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // The backspace flag is true only when the record's type equals LEGACY_BACKSPACE; a null
        // type gives false, since equals is called on the constant.
        HostDBModel model = new HostDBModel(data.getAddress(), data.getLabel(),
                OsModelType.fromName(data.getOsName()),
                localId(registry.getSshConfigDBAdapter(), data.getSshConfig()),
                localId(registry.getTelnetConfigDBAdapter(), data.getTelnetConfig()),
                null,
                localId(registry.getGroupDBAdapter(), data.getGroup()),
                HostWithoutForeign.LEGACY_BACKSPACE.equals(data.getBackspaceType()));
        model.setIdOnServer((long) data.getId());
        model.setStatus(0);
        model.setUpdatedAtTime(data.getUpdatedAt());
        model.setInteractionDate(data.getInteractionDate());
        // A null shared flag is stored as false.
        model.setShared(data.getShared() != null && data.getShared());
        store(registry.getHostsDBAdapter(), model, data.getLocalId(), data.getId());
    }

    @Override
    public void mergeFirstTime(HostFullData item) {
        mergeDefaultTime(item);
    }
}
