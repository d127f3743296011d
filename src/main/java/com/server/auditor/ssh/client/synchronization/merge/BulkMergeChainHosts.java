/*
 * Stores host chains from a bulk sync in the local table, after BulkDataMergeService.merge has
 * decrypted each one. A chain's SSH config and hosts arrive as server ids and are turned into
 * local row ids through their adapters, so configs and hosts have to be merged before chains.
 * Deletions remove rows by server id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostFullData;

/**
 * Merges host chains from a bulk sync; the chain is stored as the local ids of its hosts, each followed by a space.
 */
public class BulkMergeChainHosts extends BulkDataMergeService<ChainHostFullData> {

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Relies on chainHosts being non-null, which DeleteSet's empty default gives when the key
        // is absent.
        for (Long id : deleteSet.chainHosts) {
            AdapterRegistry.getInstance().getChainHostsDBAdapter().removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(ChainHostFullData data) {
        if (data == null) {
            return;
        }
        AdapterRegistry registry = AdapterRegistry.getInstance();
        Long sshConfigId = localId(registry.getSshConfigDBAdapter(), data.getSshConfig());
        // A chain whose SSH config has no local row is skipped entirely.
        if (sshConfigId == null) {
            return;
        }
        StringBuilder hosts = new StringBuilder();
        // Hosts with no local row are dropped, and the rest keep their order. For example, server
        // hosts 5, 9 and 4, where only 5 and 4 map (to rows 21 and 30), give "21 30 ".
        for (WithRecourseId host : data.getHosts()) {
            Long hostId = localId(registry.getHostsDBAdapter(), host);
            if (hostId != null) {
                hosts.append(hostId).append(" ");
            }
        }
        ChainHostsDBModel model = new ChainHostsDBModel(sshConfigId, hosts.toString());
        model.setIdOnServer(data.getId());
        model.setStatus(0);
        model.setUpdatedAtTime(data.getUpdatedAt());
        // A null shared flag is stored as not shared.
        model.setShared(data.getShared() != null && data.getShared());
        // Writes over the row named by local id when the server sent one, otherwise over or into
        // the row with this server id.
        store(registry.getChainHostsDBAdapter(), model, data.getLocalId(), data.getId());
    }

    @Override
    public void mergeFirstTime(ChainHostFullData item) {
        // The first merge takes the same path as a regular merge for chains.
        mergeDefaultTime(item);
    }
}
