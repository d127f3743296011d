/*
 * Adds the local database id to the chain-host bulk body, serialized as "local_id", and supplies
 * BULK_CREATOR, which builds one such body from a ChainHostsDBModel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.utils.HostListConverter;

import java.util.ArrayList;

import org.apache.commons.lang3.Validate;

public class ChainHostBulkLocal extends ChainHostBulk {
    /**
     * Rejects a null item via Validate.notNull. It then parses the stored chaining-host string
     * into a list of ids with HostListConverter and passes the row's database id, so the
     * superclass's remote-id lookups run for each item built.
     */
    public static final BulkApiAdapter.BulkItemCreator<ChainHostBulk, ChainHostsDBModel> BULK_CREATOR =
            item -> {
                Validate.notNull(item);
                return new ChainHostBulkLocal(item.getSshConfigId(),
                        HostListConverter.parseIdList(item.getChainigHosts()),
                        item.getIdInDatabase(),
                        item.getUpdatedAtTime(),
                        item.isShared());
            };

    @SerializedName("local_id")
    @Expose
    private Long mId;

    public ChainHostBulkLocal(Long sshConfigID, ArrayList<Long> hostsId, Long chainHostId,
                       String updatedAt, Boolean isShared) {
        super(sshConfigID, hostsId, updatedAt, isShared);
        mId = chainHostId;
    }

    public Long getId() {
        return mId;
    }
}
