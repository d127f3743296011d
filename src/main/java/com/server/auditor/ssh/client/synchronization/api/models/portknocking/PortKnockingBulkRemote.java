/*
 * Builds port-knocking bulk items that are tagged with their server id under "id". BULK_CREATOR
 * maps a PortKnockingDBModel's title, expression, host id, server id and update time onto the
 * constructor. The inherited constructor resolves the host reference. Unlike the rule creators,
 * this one makes no tracking call.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class PortKnockingBulkRemote extends PortKnockingBulk {

    public static final BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel>() {
                @Override
                public PortKnockingBulk createItem(PortKnockingDBModel model) {
                    // Uses getIdOnServer where PortKnockingBulkLocal uses getIdInDatabase; the
                    // rest of the mapping is the same.
                    return new PortKnockingBulkRemote(
                            model.getTitle(),
                            model.getExpression(),
                            model.getHostId(),
                            model.getIdOnServer(),
                            model.getUpdatedAtTime()
                    );
                }
            };

    @Expose
    @SerializedName("id")
    private Long mId;

    public PortKnockingBulkRemote(String label, String knocking, Long hostId, Long id, String updatedAt) {
        super(label, knocking, hostId, updatedAt);
        // Assigned after super returns, so the host lookup in PortKnockingBulk has already run.
        this.mId = id;
    }

    public Long getId() {
        return this.mId;
    }
}
