/*
 * Creates, updates and deletes identities on behalf of hosts and proxies, writing through the
 * identity API adapter. Saving reuses an identity that already has a positive id. Updating an SSH
 * or telnet identity returns the id the config should point to: it writes only when the identity
 * is not visible, and deletes a stored invisible one when the config no longer has an identity.
 * Deleting first clears the identity id from every SSH config, telnet config and proxy that
 * references it, then removes the identity row.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapterAbstract;

import java.util.List;

public class IdentityHelper {
    /**
     * Returns null for a null identity and the existing id for one that already has a positive id,
     * writing nothing; otherwise it posts a new row and returns its local id.
     */
    public static Long saveIdentity(Identity identity) {
        if (identity == null) {
            return null;
        }
        if (identity.getId() > 0) {
            return identity.getId();
        }
        IdentityDBModel model = new IdentityDBModel(identity.getUsername(),
                identity.getPassword(), identity.getTitle(), false);
        // The SSH key is linked by its local database id when the identity has one.
        if (identity.getSshKey() != null) {
            model.setSshKeyId(identity.getSshKey().getIdInDatabase());
        }
        Long id = AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(model);
        return id;
    }

    /**
     * Clears the identity id on every non-deleted SSH config whose status is not 2 and that
     * references this identity, saving each change through the API adapter; configs pointing
     * elsewhere or at no identity are skipped.
     */
    private static void unlinkFromSshConfigs(long identityId) {
        DbAdapterAbstract<SshRemoteConfigDBModel> DBAdapter =
                AdapterRegistry.getInstance().getSshConfigDBAdapter();
        ApiAdapterAbstract<SshRemoteConfigDBModel> ApiAdapter =
                AdapterRegistry.getInstance().getSshConfigApiAdapter();
        List<SshRemoteConfigDBModel> configs = DBAdapter.getItemListWhichNotDeleted();
        for (SshRemoteConfigDBModel config : configs) {
            if (config.getStatus() != 2 && config.getIdentityId() != null && config.getIdentityId().equals(identityId)) {
                config.setIdentityId(null);
                ApiAdapter.putItem(config);
            }
        }
    }

    /**
     * Same unlinking as for SSH configs, applied to telnet configs.
     */
    private static void unlinkFromTelnetConfigs(long identityId) {
        DbAdapterAbstract<TelnetRemoteConfigDBModel> DBAdapter =
                AdapterRegistry.getInstance().getTelnetConfigDBAdapter();
        ApiAdapterAbstract<TelnetRemoteConfigDBModel> ApiAdapter =
                AdapterRegistry.getInstance().getTelnetConfigApiAdapter();

        List<TelnetRemoteConfigDBModel> configs = DBAdapter.getItemListWhichNotDeleted();
        for (TelnetRemoteConfigDBModel config : configs) {
            if (config.getStatus() != 2 && config.getIdentityId() != null && config.getIdentityId().equals(identityId)) {
                config.setIdentityId(null);
                ApiAdapter.putItem(config);
            }
        }
    }

    /**
     * An unknown id does nothing. References are cleared before the delete, so no SSH config,
     * telnet config or proxy keeps the id of a removed identity.
     */
    public static void deleteIdentity(long identityId) {
        IdentityDBModel identity = AdapterRegistry.getInstance()
                .getIdentityDBAdapter().getItemByLocalId(identityId);
        if (identity != null) {
            unlinkFromSshConfigs(identityId);
            unlinkFromTelnetConfigs(identityId);
            unlinkFromProxies(identityId);
            AdapterRegistry.getInstance().getIdentityApiAdapter().deleteItem(identity);
        }
    }

    /**
     * Returns the identity id the SSH config should use. With no properties or no identity, a
     * stored invisible identity under idInDb is deleted and null is returned. A visible identity
     * is returned by id without any write. An invisible one overwrites the stored row, or is
     * posted as new when nothing is stored.
     */
    public static Long updateSshIdentity(long idInDb, SshProperties sshProperties) {
        IdentityDBModel oldIdentityModel =
                AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByLocalId(idInDb);

        if (sshProperties == null || sshProperties.getIdentity() == null) {
            // A null stored identity has nothing to delete here.
            if (oldIdentityModel != null && !oldIdentityModel.isVisible()) {
                IdentityHelper.deleteIdentity(idInDb);
            }
            return null;
        } else if (sshProperties.getIdentity().isVisible()) {
            return sshProperties.getIdentity().getId();
        }
        Identity identity = sshProperties.getIdentity();
        IdentityDBModel model = new IdentityDBModel(identity.getUsername(),
                identity.getPassword(), identity.getTitle(),
                identity.getSshKey() != null ? identity.getSshKey().getIdInDatabase() : null,
                identity.isVisible());
        if (oldIdentityModel == null) {
            // Nothing is stored under this id to edit, so the identity is saved as a new one.
            return AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(model);
        }
        // Copying the update time, local id and server id makes putItem overwrite the stored row
        // and keep its server id, so idInDb remains the identity's id.
        model.setUpdatedAtTime(oldIdentityModel.getUpdatedAtTime());
        model.setIdInDatabase(idInDb);
        model.setIdOnServer(oldIdentityModel.getIdOnServer());
        AdapterRegistry.getInstance().getIdentityApiAdapter().putItem(model);
        return idInDb;
    }

    /**
     * Mirrors updateSshIdentity for telnet properties, with the same cases and return values.
     */
    public static Long updateTelnetIdentity(long idInDb, TelnetProperties telnetProperties) {
        IdentityDBModel oldIdentityModel = AdapterRegistry.getInstance().getIdentityDBAdapter()
                .getItemByLocalId(idInDb);

        if (telnetProperties == null || telnetProperties.getIdentity() == null) {
            if (oldIdentityModel != null && !oldIdentityModel.isVisible()) {
                IdentityHelper.deleteIdentity(idInDb);
            }
            return null;
        } else if (telnetProperties.getIdentity().isVisible()) {
            return telnetProperties.getIdentity().getId();
        }
        Identity identity = telnetProperties.getIdentity();
        IdentityDBModel model = new IdentityDBModel(identity.getUsername(),
                identity.getPassword(), identity.getTitle(),
                identity.getSshKey() != null ? identity.getSshKey().getIdInDatabase() : null,
                identity.isVisible());
        if (oldIdentityModel == null) {
            return AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(model);
        }
        model.setUpdatedAtTime(oldIdentityModel.getUpdatedAtTime());
        model.setIdInDatabase(idInDb);
        model.setIdOnServer(oldIdentityModel.getIdOnServer());
        AdapterRegistry.getInstance().getIdentityApiAdapter().putItem(model);
        return idInDb;
    }

    /**
     * Same unlinking as for SSH configs, applied to proxies.
     */
    private static void unlinkFromProxies(long identityId) {
        DbAdapterAbstract<ProxyDBModel> DBAdapter =
                AdapterRegistry.getInstance().getProxyDBAdapter();
        ApiAdapterAbstract<ProxyDBModel> ApiAdapter =
                AdapterRegistry.getInstance().getProxyApiAdapter();

        List<ProxyDBModel> proxies = DBAdapter.getItemListWhichNotDeleted();
        for (ProxyDBModel proxy : proxies) {
            if (proxy.getStatus() != 2 && proxy.getIdentityId() != null && proxy.getIdentityId().equals(identityId)) {
                proxy.setIdentityId(null);
                ApiAdapter.putItem(proxy);
            }
        }
    }
}
