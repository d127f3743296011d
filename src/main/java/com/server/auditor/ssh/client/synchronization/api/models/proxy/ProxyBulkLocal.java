/*
 * Bulk proxy item keyed by the local database id, sent as local_id. BULK_CREATOR is the factory a
 * BulkApiAdapter uses to turn each ProxyDBModel into such an item. It passes the row's type, host,
 * port, identity id, database id, update time and shared flag through ProxyBulk's constructor, so
 * the identity lookup and sync check run for every item created.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class ProxyBulkLocal extends ProxyBulk {

    public static final BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel>() {
                @Override
                public ProxyBulk createItem(ProxyDBModel item) {
                    // Argument order matters: the database id goes fifth, after the identity id,
                    // and both are Long, so swapping them would still compile.
                    return new ProxyBulkLocal(item.getType(), item.getHost(), item.getPort(),
                            item.getIdentityId(), item.getIdInDatabase(), item.getUpdatedAtTime(), item.isShared());
                }
            };

    @Expose
    @SerializedName(value = "local_id")
    private Long mId;

    public ProxyBulkLocal(String type, String hostname, int port, Long identityId, Long ids,
                          String updateTime, Boolean isShared) {
        super(type, hostname, port, identityId, updateTime, isShared);
        mId = ids;
    }

    public Long getId() {
        return mId;
    }
}
