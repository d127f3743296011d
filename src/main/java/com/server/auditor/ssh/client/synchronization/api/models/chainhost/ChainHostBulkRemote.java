/*
 * Like the local variant, but carries the item's server id, serialized as "id". BULK_CREATOR
 * builds it from a ChainHostsDBModel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.utils.HostListConverter;

import java.util.List;

import org.apache.commons.lang3.Validate;

public class ChainHostBulkRemote extends ChainHostBulk {

    /**
     * Takes getIdOnServer() where the local creator takes getIdInDatabase(). A null item fails in
     * Validate.notNull before any field is read.
     */
    public static final BulkApiAdapter.BulkItemCreator<ChainHostBulk, ChainHostsDBModel> BULK_CREATOR =
            item -> {
                Validate.notNull(item);
                return new ChainHostBulkRemote(item.getSshConfigId(),
                        HostListConverter.parseIdList(item.getChainigHosts()),
                        item.getIdOnServer(),
                        item.getUpdatedAtTime(),
                        item.isShared());
            };

    @SerializedName("id")
    @Expose
    private Long mId;

    /**
     * Accepts any List<Long>, while the local variant's constructor requires an ArrayList.
     */
    public ChainHostBulkRemote(Long sshConfigID, List<Long> hostsId, Long chainHostId, String updatedAt,
            Boolean isShared) {
        super(sshConfigID, hostsId, updatedAt, isShared);
        mId = chainHostId;
    }

    public Long getId() {
        return mId;
    }
}
