/*
 * Builds the effective Telnet settings for a host by walking its group chain from its own group up
 * to the root. Each TelnetProperties field is filled from the nearest group whose Telnet config
 * sets it. collectTelnetProperties does the walk through adapters from AdapterRegistry, and
 * patchHost merges the result into the host's local or Telnet properties. Fields are written only
 * while unset, so nearer groups win over their ancestors.
 */
package com.server.auditor.ssh.client.utils.hostconfig;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * Collects Telnet config up the whole group hierarchy and applies it to Host.
 */
public class TelnetHostConfigMerger {

    /**
     * Returns a new TelnetProperties; a null id yields an empty object. Example: the host's group
     * sets font size 14, and its parent sets font size 12 and port 2323, so the result has font
     * size 14 and port 2323.
     */
    public static TelnetProperties collectTelnetProperties(Long groupLocalId) {
        DbAdapterAbstract groupDBAdapter =
                AdapterRegistry.getInstance().getGroupDBAdapter();
        DbAdapterAbstract identityDBAdapter =
                AdapterRegistry.getInstance().getIdentityDBAdapter();
        DbAdapterAbstract telnetRemoteConfigDBAdapter =
                AdapterRegistry.getInstance().getTelnetConfigDBAdapter();

        TelnetProperties telnetProperties = new TelnetProperties();

        Long currentGroupId = groupLocalId;
        while (currentGroupId != null) {
            GroupDBModel groupDBModel =
                    (GroupDBModel) groupDBAdapter.getItemByLocalId(currentGroupId);

            // Groups without a Telnet config add nothing, but the walk still continues to the
            // parent.
            if (groupDBModel != null && groupDBModel.getTelnetConfigId() != null) {
                TelnetRemoteConfigDBModel telnetRemoteConfigDBModel = (TelnetRemoteConfigDBModel)
                        telnetRemoteConfigDBAdapter.getItemByLocalId(groupDBModel.getTelnetConfigId());

                if (telnetProperties.getPort() == null) {
                    // A port of 0 counts as unset, so the search goes on to ancestors; no default
                    // port is set anywhere in this class.
                    if (telnetRemoteConfigDBModel.getPort() != null && telnetRemoteConfigDBModel.getPort() != 0) {
                        telnetProperties.setPort(telnetRemoteConfigDBModel.getPort());
                    }
                }

                // The value is copied even when null, leaving the field open for an ancestor; the
                // charset below does the same with empty text.
                if (telnetProperties.getColorScheme() == null) {
                    telnetProperties.setColorScheme(telnetRemoteConfigDBModel.getColorScheme());
                }

                if (telnetProperties.getFontSize() == null) {
                    if (telnetRemoteConfigDBModel.getFontSize() != null) {
                        telnetProperties.setFontSize(telnetRemoteConfigDBModel.getFontSize());
                    }
                }

                if (TextUtils.isEmpty(telnetProperties.getCharset())) {
                    telnetProperties.setCharset(telnetRemoteConfigDBModel.getCharset());
                }

                // The first identity found becomes the base; later groups only fill its empty
                // username and password while it is not visible.
                if (telnetProperties.getIdentity() == null) {
                    if (telnetRemoteConfigDBModel.getIdentityId() != null) {
                        IdentityDBModel identityDBModel = (IdentityDBModel)
                                identityDBAdapter.getItemByLocalId(telnetRemoteConfigDBModel.getIdentityId());
                        telnetProperties.setIdentity(identityDBModel.convertToIdentity());
                    }
                } else if (!telnetProperties.getIdentity().isVisible()) {
                    patchIdentity(telnetProperties.getIdentity(), telnetRemoteConfigDBModel);
                }
            }

            // A null group record also stops the walk, since its parent id cannot be read.
            currentGroupId = groupDBModel != null ? groupDBModel.getParentGroupId() : null;
        }

        return telnetProperties;
    }

    /**
     * Fills the empty username and password of a non-visible identity from the ancestor's
     * referenced identity, but only if that identity is also not visible; values already set are
     * kept.
     */
    private static void patchIdentity(Identity identity, TelnetRemoteConfigDBModel groupRemoteConfigDBModel) {
        if (groupRemoteConfigDBModel == null || groupRemoteConfigDBModel.getIdentityId() == null) {
            return;
        }

        DbAdapterAbstract identityDBAdapter =
                AdapterRegistry.getInstance().getIdentityDBAdapter();

        IdentityDBModel identityDBModel =
                (IdentityDBModel) identityDBAdapter.getItemByLocalId(groupRemoteConfigDBModel.getIdentityId());

        if (identityDBModel.isVisible()) {
            return;
        }

        if (TextUtils.isEmpty(identity.getUsername())
                && !TextUtils.isEmpty(identityDBModel.getUsername())) {
            identity.setUsername(identityDBModel.getUsername());
        }

        if (TextUtils.isEmpty(identity.getPassword())
                && !TextUtils.isEmpty(identityDBModel.getPassword())) {
            identity.setPassword(identityDBModel.getPassword());
        }
    }

    /**
     * Patches given host using final collected TelnetProperties.
     */
    public static Host patchHost(Host host) {
        // Stays null for a host with no group, so nothing is inherited.
        TelnetProperties telnetProperties = null;
        if (host.getGroup() != null) {
            Long groupId = host.getGroup().getIdInDatabase();
            telnetProperties = collectTelnetProperties(groupId);
        }

        // A local host takes the group settings into its local properties and returns early; a
        // local host without a group falls through to the Telnet handling below.
        if (host.getType() == ConnectionType.local && telnetProperties != null) {
            host.getLocalProperties().patchConfig(telnetProperties);
            return host;
        }

        // Existing Telnet properties are merged with the group settings; otherwise the host gets
        // the collected settings, or empty TelnetProperties when it has no group.
        if (host.getTelnetProperties() != null) {
            if (telnetProperties != null) {
                host.getTelnetProperties().patchConfig(telnetProperties);
            }
        } else {
            if (telnetProperties != null) {
                host.setConfig(ConnectionType.telnet, telnetProperties);
            } else {
                host.setConfig(ConnectionType.telnet, new TelnetProperties());
            }
        }
        return host;
    }
}
