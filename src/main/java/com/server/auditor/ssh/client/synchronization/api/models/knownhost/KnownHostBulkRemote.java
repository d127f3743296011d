/*
 * Builds known-hosts bulk items keyed by the server id, for entries the server already holds;
 * otherwise it matches the local variant.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.Validate;

public class KnownHostBulkRemote extends KnownHostBulk {

    /**
     * Serialized as id, the server-side key, instead of local_id.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public KnownHostBulkRemote(Long id, String hostname, String publicKey, String marker, String comment, String updatedAt) {
        super(hostname, publicKey, marker, comment, updatedAt);
        mId = id;
    }

    public static final BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel>() {
        @Override
        public KnownHostBulk createItem(KnownHostsDBModel data) {
            // Validate rejects a null row with an exception before any getter runs.
            Validate.notNull(data);
            // Passes getIdOnServer as the id, in the constructor's first position.
            return new KnownHostBulkRemote(data.getIdOnServer(),
                    data.getHostname(),
                    data.getPublicKey(),
                    data.getMarker(),
                    data.getComment(),
                    data.getUpdatedAtTime());
        }
    };
}
