/*
 * Turns each proxy record of a bulk sync into a local proxy row, and removes the proxies the
 * server lists as deleted. Type, hostname and port come from the record.
 * SyncServiceHelper.isIdentitySynced decides where the identity link comes from, and the model
 * goes to store with the record's local and server ids.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData;

/**
 * Merges proxies from a bulk sync; the identity is taken from the server only while identities are synced.
 */
public class BulkMergeProxies extends BulkDataMergeService<ProxyFullData> {

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.proxies) {
            AdapterRegistry.getInstance().getProxyDBAdapter().removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(ProxyFullData data) {
        if (data == null) {
            return;
        }
        AdapterRegistry registry = AdapterRegistry.getInstance();
        ProxyDBModel model = new ProxyDBModel(data.getType(), data.getHostname(), data.getPort());
        model.setIdOnServer((long) data.getId());
        model.setStatus(0);
        model.setUpdatedAtTime(data.getUpdatedAt());
        model.setShared(data.getShared() != null && data.getShared());
        if (SyncServiceHelper.isIdentitySynced()) {
            model.setIdentityId(localId(registry.getIdentityDBAdapter(), data.getIdentityId()));
        } else {
            // With identities not synced, the existing local row supplies the identity: it is
            // found by the record's local id when there is one, otherwise by its server id. For
            // example, a record with local id 5 keeps the identity of row 5; with no matching row
            // the identity becomes null.
            ProxyDBModel local = (ProxyDBModel) (data.getLocalId() != null
                    ? registry.getProxyDBAdapter().getItemByLocalId(data.getLocalId())
                    : registry.getProxyDBAdapter().getItemByRemoteId(data.getId()));
            model.setIdentityId(local != null ? local.getIdentityId() : null);
        }
        store(registry.getProxyDBAdapter(), model, data.getLocalId(), data.getId());
    }

    @Override
    public void mergeFirstTime(ProxyFullData item) {
        mergeDefaultTime(item);
    }
}
