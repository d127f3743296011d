/*
 * Turns a stored host into a bulk-sync item that identifies itself by its local database id under
 * "local_id". BULK_CREATOR is the entry point BulkApiAdapter can call once per HostDBModel; it
 * copies the model's fields into the constructor, which passes all but that id to HostBulk and
 * keeps the id itself.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class HostBulkLocal extends HostBulk {

    /**
     * Shared, stateless creator; Validate.notNull throws NullPointerException for a null model,
     * and getOsModelType() must be non-null because its enum name() is sent as the OS name.
     */
    public static final BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel>() {
                @Override
                public HostBulk createItem(HostDBModel model) {
                    Validate.notNull(model);

                    return new HostBulkLocal(
                            model.getAddress(),
                            model.getTitle(),
                            model.getOsModelType().name(),
                            model.getIcon(),
                            model.getSshConfigId(),
                            model.getTelnetConfigId(),
                            model.getGroupId(),
                            model.getIdInDatabase(),
                            model.getUpdatedAtTime(),
                            model.getInteractionDate(),
                            model.getBackspaceType(),
                            model.isShared());
                }
            };

    /**
     * Carries getIdInDatabase(), the row's local id, serialized as "local_id"; HostBulkRemote
     * sends the server id under "id" instead.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;

    public HostBulkLocal(String address,
                         String title,
                         String osName,
                         String icon,
                         Long sshConfig,
                         Long telnetConfig,
                         Long group,
                         Long localId,
                         String updatedAt,
                         String interactionDate,
                         Boolean isLegacyBackspace,
                         boolean isShared) {
        super(address, title, osName, icon, sshConfig, telnetConfig, group, updatedAt, interactionDate, isLegacyBackspace, isShared);
        mId = localId;
    }

    public Long getId() {
        return mId;
    }
}
