/*
 * Builds the effective SSH settings for a host by walking its group chain, from the host's own
 * group up through each parent until none remains. Each SshProperties field is filled from the
 * nearest group whose SSH config sets it. collectSshProperties does the walk with adapters from
 * AdapterRegistry, and patchHost merges the result into the host's local or SSH properties.
 * Because a field is written only while still unset, deeper groups win over their ancestors. The
 * exceptions are the mosh and agent forwarding flags, which turn on if any group in the chain
 * enables them.
 */
package com.server.auditor.ssh.client.utils.hostconfig;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * Collects SSH config up the whole group hierarchy and applies it to Host.
 */
public class SshHostConfigMerger {

    /**
     * Returns a new SshProperties whose fields come from the first group, walking from
     * groupLocalId toward the root, that sets them; a null id returns an empty object without
     * touching the database. Example: the host's group leaves the port unset, its parent sets 2222
     * and the root sets 22, so the result holds 2222.
     */
    public static SshProperties collectSshProperties(Long groupLocalId) {
        DbAdapterAbstract groupDBAdapter =
                AdapterRegistry.getInstance().getGroupDBAdapter();
        DbAdapterAbstract identityDBAdapter =
                AdapterRegistry.getInstance().getIdentityDBAdapter();
        DbAdapterAbstract sshRemoteConfigDBAdapter =
                AdapterRegistry.getInstance().getSshConfigDBAdapter();
        DbAdapterAbstract snippetDBAdapter =
                AdapterRegistry.getInstance().getSnippetDBAdapter();
        DbAdapterAbstract proxyDBAdapter =
                AdapterRegistry.getInstance().getProxyDBAdapter();

        SshProperties sshProperties = new SshProperties();

        Long currentGroupId = groupLocalId;
        // The walk ends when a group has no parent or a lookup returns null, so parent ids must
        // not lead back into the chain or the loop never ends.
        while (currentGroupId != null) {
            GroupDBModel groupDBModel =
                    (GroupDBModel) groupDBAdapter.getItemByLocalId(currentGroupId);

            // Groups without an SSH config, and configs missing from the database, add nothing,
            // but the walk still moves on to the parent.
            if (groupDBModel != null && groupDBModel.getSshConfigId() != null) {
                SshRemoteConfigDBModel sshConfig = (SshRemoteConfigDBModel)
                        sshRemoteConfigDBAdapter.getItemByLocalId(groupDBModel.getSshConfigId());

                if (sshConfig != null) {
                    // Agent forwarding only ever goes from unset or false to true; a false or null
                    // value in a group never clears it.
                    if (sshProperties.isUseAgentForwarding() == null
                            || !sshProperties.isUseAgentForwarding()) {
                        if (sshConfig.isUseAgentForwarding() != null
                                && sshConfig.isUseAgentForwarding()) {
                            sshProperties.setUseAgentForwarding(true);
                        }
                    }

                    if (sshProperties.getPort() == null) {
                        // A port of 0 counts as unset, so the search goes on to ancestors; if none
                        // sets a port, it stays null here.
                        if (sshConfig.getPort() != null && sshConfig.getPort() != 0) {
                            sshProperties.setPort(sshConfig.getPort());
                        }
                    }

                    // The mosh server command is taken from the same group that first enables
                    // mosh, so the flag and the command come from one config.
                    if (!sshProperties.isUseMosh()) {
                        if (sshConfig.isUseMosh() != null && sshConfig.isUseMosh()) {
                            sshProperties.setUseMosh(true);
                            sshProperties.setMoshServerCommand(sshConfig.getMoshServerCommand());
                        }
                    }

                    // The group's value is copied even when null, which leaves the field unset for
                    // the next ancestor to fill; the charset below works the same way with empty
                    // text.
                    if (sshProperties.getColorScheme() == null) {
                        sshProperties.setColorScheme(sshConfig.getColorScheme());
                    }

                    if (sshProperties.getFontSize() == null) {
                        if (sshConfig.getFontSize() != null) {
                            sshProperties.setFontSize(sshConfig.getFontSize());
                        }
                    }

                    if (TextUtils.isEmpty(sshProperties.getCharset())) {
                        sshProperties.setCharset(sshConfig.getCharset());
                    }

                    // The first identity found becomes the base; while that identity is not
                    // visible, identities of higher groups only fill its empty username, password
                    // and SSH key through patchIdentity.
                    if (sshProperties.getIdentity() == null) {
                        if (sshConfig.getIdentityId() != null) {
                            IdentityDBModel identityDBModel =
                                    (IdentityDBModel) identityDBAdapter.getItemByLocalId(sshConfig.getIdentityId());
                            if (identityDBModel != null) {
                                sshProperties.setIdentity(identityDBModel.convertToIdentity());
                            }
                        }
                    } else if (!sshProperties.getIdentity().isVisible()) {
                        patchIdentity(sshProperties.getIdentity(), sshConfig);
                    }

                    if (sshProperties.getStartupSnippet() == null) {
                        if (sshConfig.getStartupSnippetId() != null) {
                            SnippetDBModel snippetDBModel =
                                    (SnippetDBModel) snippetDBAdapter.getItemByLocalId(sshConfig.getStartupSnippetId());
                            // A snippet id pointing to a missing row leaves the field null, so a
                            // higher group can still supply a snippet; the proxy below works the
                            // same way.
                            sshProperties.setStartupSnippet(snippetDBModel != null ? new SnippetItem(snippetDBModel) : null);
                        }
                    }

                    if (sshProperties.getProxy() == null) {
                        if (sshConfig.getProxyId() != null) {
                            ProxyDBModel proxyDBModel =
                                    (ProxyDBModel) proxyDBAdapter.getItemByLocalId(sshConfig.getProxyId());
                            sshProperties.setProxy(proxyDBModel != null ? new Proxy(proxyDBModel) : null);
                        }
                    }

                    // Only non-empty text is taken, so an empty value in a nearer group does not
                    // block an ancestor's value.
                    if (sshProperties.getEnvironmentVariables() == null) {
                        if (!TextUtils.isEmpty(sshConfig.getEnvironmentVariables())) {
                            sshProperties.setEnvironmentVariables(sshConfig.getEnvironmentVariables());
                        }
                    }
                }
            }

            currentGroupId = groupDBModel != null ? groupDBModel.getParentGroupId() : null;
        }

        return sshProperties;
    }

    /**
     * Fills gaps in a non-visible identity from the identity an ancestor's config references, and
     * only when that identity is also not visible; fields already set are never overwritten.
     * Example: a base identity with a username and an empty password takes just the password.
     */
    private static void patchIdentity(Identity identity, SshRemoteConfigDBModel groupRemoteConfigDBModel) {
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

        if (identity.getSshKey() == null
                && identityDBModel.getSshKeyId() != null) {
            // The key is stored as the item returned by the SSH key adapter.
            identity.setSshKey(AdapterRegistry.getInstance().getSshKeyDBAdapter()
                    .getItemByLocalId(identityDBModel.getSshKeyId()));
        }
    }

    /**
     * Patches given host using final collected SshProperties.
     */
    public static Host patchHost(Host host) {
        // Stays null for a host with no group, so no group settings are inherited.
        SshProperties sshProperties = null;
        if (host.getGroup() != null) {
            Long groupId = host.getGroup().getIdInDatabase();
            sshProperties = collectSshProperties(groupId);
        }

        // A local host receives the group settings in its local properties and returns before any
        // SSH properties are touched; a local host without a group falls through to the SSH
        // handling below.
        if (host.getType() == ConnectionType.local && sshProperties != null) {
            host.getLocalProperties().patchConfig(sshProperties);
            return host;
        }

        if (host.getType() != ConnectionType.local && sshProperties != null && host.getSshProperties() != null) {
            // Mosh, together with its command, and agent forwarding are switched on when the group
            // chain enables them and the host does not; nothing here switches them off.
            if (!host.getSshProperties().isUseMosh() && sshProperties.isUseMosh()) {
                host.getSshProperties().setUseMosh(sshProperties.isUseMosh());
                host.getSshProperties().setMoshServerCommand(sshProperties.getMoshServerCommand());
            }
            if (!Boolean.TRUE.equals(host.getSshProperties().isUseAgentForwarding())
                    && Boolean.TRUE.equals(sshProperties.isUseAgentForwarding())) {
                host.getSshProperties().setUseAgentForwarding(true);
            }
        }

        if (host.getSshProperties() != null) {
            if (sshProperties != null) {
                host.getSshProperties().patchConfig(sshProperties);
            }
            // This check runs after patchConfig, so a port inherited from a group is applied
            // before the fallback is considered.
            if (host.getSshProperties().getPort() == null || host.getSshProperties().getPort() == 0) {
                // default SSH port
                host.getSshProperties().setPort(22);
            }
        } else {
            // A host without SSH properties gets the collected group settings, or empty
            // SshProperties when it has no group; in this branch no port fallback is set.
            if (sshProperties != null) {
                host.setConfig(ConnectionType.ssh, sshProperties);
            } else {
                host.setConfig(ConnectionType.ssh, new SshProperties());
            }
        }
        return host;
    }
}
