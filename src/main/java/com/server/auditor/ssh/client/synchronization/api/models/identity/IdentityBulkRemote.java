/*
 * Builds identity bulk items keyed by the server id, for rows that already exist remotely. It
 * mirrors the local variant, differing only in the id source and its JSON key, and likewise runs
 * the ssh key lookup in the IdentityBulk constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.Validate;

public class IdentityBulkRemote extends IdentityBulk {

    @Expose
    @SerializedName("id")
    private Long mId;

    public IdentityBulkRemote(String username, String label, String password, Long sshKeyId,
                              long id, String updatedDate, boolean isVisible, Boolean isShared) {
        super(username, label, password, sshKeyId, updatedDate, isVisible, isShared);
        mId = id;
    }

    /**
     * Stateless creator passed to the bulk adapter so each identity row becomes a request item
     * addressed by its server id.
     */
    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel>() {
                @Override
                public IdentityBulk createItem(IdentityDBModel data) {
                    // Rejects a null row with an exception from Validate before any field is read.
                    Validate.notNull(data);
                    // Takes getIdOnServer, not the database id, as the item's id.
                    return new IdentityBulkRemote(data.getUsername(),
                            data.getTitle(),
                            data.getPassword(),
                            data.getSshKeyId(),
                            data.getIdOnServer(),
                            data.getUpdatedAtTime(),
                            data.isVisible(),
                            data.isShared());
                }
            };

    public Long getId() {
        return mId;
    }
}
