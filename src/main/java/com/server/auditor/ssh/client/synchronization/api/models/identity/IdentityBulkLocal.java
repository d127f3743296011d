/*
 * Builds identity bulk items that are keyed by their local database id rather than a server id.
 * Its creator reads every field from an identity row and passes them through the IdentityBulk
 * constructor, so creating an item also runs that constructor's ssh key lookup.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.Validate;

public class IdentityBulkLocal extends IdentityBulk {

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public IdentityBulkLocal(String username, String label, String password, Long sshKeyId,
                             long idInDb, String updatedDate, boolean isVisible, Boolean isShared) {
        super(username, label, password, sshKeyId, updatedDate, isVisible, isShared);
        // The parameter is a primitive long, so the boxed field here is never null.
        mId = idInDb;
    }

    /**
     * Shared stateless creator handed to the bulk adapter to turn each database row into a request
     * item.
     */
    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel>() {
                @Override
                public IdentityBulk createItem(IdentityDBModel data) {
                    // A null row fails here with an exception from Validate, before any getter is
                    // called.
                    Validate.notNull(data);
                    // Uses the database id, which the constructor stores as local_id.
                    return new IdentityBulkLocal(data.getUsername(),
                            data.getTitle(),
                            data.getPassword(),
                            data.getSshKeyId(),
                            data.getIdInDatabase(),
                            data.getUpdatedAtTime(),
                            data.isVisible(),
                            data.isShared());
                }
            };

    public Long getId() {
        return mId;
    }
}
