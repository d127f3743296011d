/*
 * Bulk proxy item keyed by the server id, sent as id rather than local_id. Its BULK_CREATOR
 * mirrors the local one, building each item from a ProxyDBModel for a BulkApiAdapter. The identity
 * resolution and sync check in ProxyBulk's constructor therefore apply to each item as well.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class ProxyBulkRemote extends ProxyBulk {
    public static final BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel>() {
                @Override
                public ProxyBulk createItem(ProxyDBModel item) {
                    // Uses getIdOnServer where the local creator uses getIdInDatabase; it is
                    // passed fifth, after the identity id, both being Long.
                    return new ProxyBulkRemote(item.getType(), item.getHost(), item.getPort(),
                            item.getIdentityId(), item.getIdOnServer(), item.getUpdatedAtTime(),
                            item.isShared());
                }
            };

    @Expose
    @SerializedName(value = "id")
    private Long mId;

    public ProxyBulkRemote(String type, String hostname, int port, Long identityId, Long id,
                           String updateTime, Boolean isShared) {
        super(type, hostname, port, identityId, updateTime, isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
