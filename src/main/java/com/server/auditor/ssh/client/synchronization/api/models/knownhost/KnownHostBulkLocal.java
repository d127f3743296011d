/*
 * Builds known-hosts bulk items keyed by their local database id. Its creator copies one database
 * row into a new item, with the id first in the constructor's argument order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KnownHostBulkLocal extends KnownHostBulk {

    /**
     * Serialized as local_id so results can be matched back to the local row.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;

    public KnownHostBulkLocal(Long id, String hostname, String publicKey, String marker, String comment, String updatedAt) {
        super(hostname, publicKey, marker, comment, updatedAt);
        mId = id;
    }

    /**
     * Builds a local bulk item from a database row; unlike the remote creator it makes no Validate.notNull
     * call first.
     */
    public static final BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel>() {
        @Override
        public KnownHostBulk createItem(KnownHostsDBModel data) {
            // A null row fails with NullPointerException at getIdInDatabase.
            return new KnownHostBulkLocal(data.getIdInDatabase(),
                    data.getHostname(),
                    data.getPublicKey(),
                    data.getMarker(),
                    data.getComment(),
                    data.getUpdatedAtTime());
        }
    };


}
