/*
 * Adds the local database id, under local_id, to a bulk config item and supplies BULK_CREATOR to
 * build one from an SshRemoteConfigDBModel. The creator converts the stored color scheme back to
 * its API form through VariablesConverter and passes every other setting straight through. The
 * SshConfigBulk constructor then resolves the identity, proxy and snippet ids into Longs or set
 * paths.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.Validate;

public class SshConfigBulkLocal extends SshConfigBulk {
    @Expose
    @SerializedName("local_id")
    private Long mId;


    public static final BulkApiAdapter.BulkItemCreator<SshConfigBulk,SshRemoteConfigDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<SshConfigBulk, SshRemoteConfigDBModel>() {
        @Override
        public SshConfigBulk createItem(SshRemoteConfigDBModel item) {
            // A null model fails here with Validate's exception before any getter is called.
            Validate.notNull(item);
            // Arguments follow this class's constructor order, with getIdInDatabase in the id slot
            // right after the startup snippet id. Neighbouring parameters of the same type, such
            // as the three Long references, would compile in any order, so their positions must be
            // kept.
            return new SshConfigBulkLocal(
                    VariablesConverter.deconvertToAPIColorScheme(item.getColorScheme()),
                    item.getPort(),
                    item.getFontSize(),
                    item.isStrictCheckHostKey(),
                    item.isUseSshKey(),
                    item.getTimeout(),
                    item.isIsPortForwarding(),
                    item.getKeepAlivePackages(),
                    item.getCharset(),
                    item.isIsCursorBlink(),
                    item.isUseMosh(),
                    item.getMoshServerCommand(),
                    item.getIdentityId(),
                    item.getProxyId(),
                    item.getStartupSnippetId(),
                    item.getIdInDatabase(),
                    item.getUpdatedAtTime(),
                    item.getEnvironmentVariables(),
                    item.isUseAgentForwarding(),
                    item.isShared()
            );
        }
    };

    public SshConfigBulkLocal(String colorScheme,
                         Integer port,
                         Integer fontSize,
                         Boolean isStrictHostName,
                         Boolean isUseSshKey,
                         Integer timeout,
                         Boolean isPortForwarding,
                         Integer keepAlivePackages,
                         String charset,
                         Boolean isCursorBlink,
                         Boolean isUseMosh,
                         String moshServerCommand,
                         Long identityId,
                         Long proxyId,
                         Long startupSnippetId,
                         Long id,
                         String updatedAt,
                         String environmentVariables,
                       Boolean mUseAgentForwarding,
                       boolean isShared) {
        // Moves charset from after keepAlivePackages to after moshServerCommand to match
        // SshConfigBulk's parameter order. It also leaves out id, which only this class stores.
        super(colorScheme, port, fontSize, isStrictHostName, isUseSshKey,
                timeout, isPortForwarding, keepAlivePackages,
                isCursorBlink, isUseMosh, moshServerCommand, charset, identityId, proxyId,
                startupSnippetId,updatedAt,environmentVariables,mUseAgentForwarding,
                isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
