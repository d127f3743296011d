/*
 * Builds bulk-sync items for hosts keyed by their server-side id, sent as "id". BULK_CREATOR maps
 * each HostDBModel field to the constructor, which hands all but that id to HostBulk and keeps the
 * id itself. It mirrors HostBulkLocal except for which id it reads and which JSON key carries it.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class HostBulkRemote extends HostBulk {

    /**
     * Shared, stateless creator; Validate.notNull throws NullPointerException for a null model,
     * and a null OS type fails at name() before any item is built.
     */
    public static final BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel>() {
                @Override
                public HostBulk createItem(HostDBModel model) {
                        Validate.notNull(model);

                        return new HostBulkRemote(
                                model.getAddress(),
                                model.getTitle(),
                                model.getOsModelType().name(),
                                model.getIcon(),
                                model.getSshConfigId(),
                                model.getTelnetConfigId(),
                                model.getGroupId(),
                                model.getIdOnServer(),
                                model.getUpdatedAtTime(),
                                model.getInteractionDate(),
                                model.getBackspaceType(),
                                model.isShared());
                }
            };

    /**
     * Holds getIdOnServer(), which may be null; Gson leaves null fields out of its output unless
     * serializeNulls is set.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public HostBulkRemote(String address,
                          String title,
                          String osName,
                          String icon,
                          Long sshConfig,
                          Long telnetConfig,
                          Long group,
                          Long id,
                          String updateAt,
                          String interactionDate,
                          Boolean isLegacyBackspace,
                          boolean isShared) {
        super(address, title, osName, icon, sshConfig, telnetConfig, group, updateAt, interactionDate, isLegacyBackspace, isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }

}
