/*
 * Builds bulk sync SSH key items that refer to a key by its server id, sent under the JSON key id.
 * Its BULK_CREATOR first records each database model with the tracking manager, then copies the
 * label, secrets, server id and update time into a new item, without replacing nulls.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import analytics.tracking.core.manager.TrackingManager;

public class SshKeyBulkRemote extends SshKeyBulk {
    public static final BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel>() {
                @Override
                public SshKeyBulk createItem(SshKeyDBModel item) {
                    TrackingManager.track(item);
                    // This passes getIdOnServer instead of the local database id, and that choice
                    // is the only difference from the local creator.
                    return new SshKeyBulkRemote(item.getLabel(), item.getPassphrase(), item.getPrivateKey(),
                            item.getPublicKey(), item.getIdOnServer(), item.getUpdatedAtTime());
                }
            };

    /**
     * This field has no getter, so its value leaves the object only through Gson serialization.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public SshKeyBulkRemote(String label, String passphrase, String privateKey, String publicKey, Long id,
                            String updatedAt) {
        super(label, passphrase, privateKey, publicKey, updatedAt);
        mId = id;
    }
}
