/*
 * Builds bulk sync items for rules that are keyed by their local database id, which is written
 * under "local_id" next to the fields inherited from RuleBulk. BULK_CREATOR is the factory the
 * bulk adapter calls for each rule model. It reports the model to TrackingManager, then copies the
 * model's fields into a new instance, whose inherited constructor looks up the host reference.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import analytics.tracking.core.manager.TrackingManager;

public class RuleBulkLocal extends RuleBulk {

    /**
     * Passes getIdInDatabase as the id, where RuleBulkRemote passes the server id, so the payload
     * identifies rows by their local key.
     */
    public static final BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel>() {
                @Override
                public RuleBulk createItem(RuleDBModel model) {
                    TrackingManager.track(model);
                    return new RuleBulkLocal(
                            model.getType(),
                            model.getBoundAddress(),
                            model.getLocalPort(),
                            model.getRemotePort(),
                            model.getHost(),
                            model.getHostId(),
                            model.getIdInDatabase(),
                            model.getUpdatedAtTime(),
                            model.getLabel());
                }
            };

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public RuleBulkLocal(String type, String boundAddress, Integer localPort, Integer remotePort, String host,
                         Long hostId, Long id, String updatedAt, String label) {
        super(type, boundAddress, localPort, remotePort, host, hostId, updatedAt, label);
        // Assigned after super returns, so the host lookup in RuleBulk has already run by this
        // point.
        mId = id;
    }

    public Long getId() {
        return this.mId;
    }
}
