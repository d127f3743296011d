/*
 * Builds bulk sync SSH key items that identify a key by its local database id, sent under the JSON
 * key local_id. BULK_CREATOR is the converter handed to the bulk adapter. For each database model
 * it first records the model with the tracking manager, then copies the model's fields into a new
 * item. Unlike the SshKey database-model constructor, it passes null values through unchanged.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import analytics.tracking.core.manager.TrackingManager;

public class SshKeyBulkLocal extends SshKeyBulk {
    public static final BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel>() {
                @Override
                public SshKeyBulk createItem(SshKeyDBModel item) {
                    // The model is tracked before the item is built, once for every item
                    // converted.
                    TrackingManager.track(item);
                    return new SshKeyBulkLocal(item.getLabel(), item.getPassphrase(), item.getPrivateKey(),
                            item.getPublicKey(), item.getIdInDatabase(), item.getUpdatedAtTime());
                }
            };

    /**
     * This local_id field and the database id it holds are the only things that set this class
     * apart from the remote variant, which sends the server id under id.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;

    public SshKeyBulkLocal(String label, String passphrase, String privateKey, String publicKey, Long id,
                           String updatedAt) {
        super(label, passphrase, privateKey, publicKey, updatedAt);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
