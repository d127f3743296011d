/*
 * Turns each known host record of a bulk sync into a local row holding the hostname and public
 * key, and removes the ones the server lists as deleted. Unlike the group, host, identity and
 * proxy mergers, it sets no shared flag and looks up no other rows. The model goes straight to
 * store with the record's local and server ids.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostFullData;

/**
 * Merges known hosts from a bulk sync.
 */
public class BulkMergeKnownHosts extends BulkDataMergeService<KnownHostFullData> {

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.knownHosts) {
            AdapterRegistry.getInstance().getKnownHostsDBAdapter().removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(KnownHostFullData data) {
        if (data == null) {
            return;
        }
        AdapterRegistry registry = AdapterRegistry.getInstance();
        KnownHostsDBModel model = new KnownHostsDBModel(data.getHostname(), data.getPublicKey());
        model.setIdOnServer((long) data.getId());
        model.setStatus(0);
        model.setUpdatedAtTime(data.getUpdatedAt());
        store(registry.getKnownHostsDBAdapter(), model, data.getLocalId(), data.getId());
    }

    @Override
    public void mergeFirstTime(KnownHostFullData item) {
        mergeDefaultTime(item);
    }
}
