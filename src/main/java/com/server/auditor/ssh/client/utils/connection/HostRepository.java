/*
 * Saves, updates and deletes hosts together with the SSH, telnet and local configs, group, chain,
 * tags and sharing state tied to each host. saveHost and the four-argument updateHost first check
 * that a host chain agrees with the group's sharing, but only when sync and sharing are both
 * enabled. They then write the configs through the helper classes, then the host row through the
 * API adapter, then tags and the shared flag. deleteHost removes configs, chain links and tag
 * links before the host row itself. saveHost needs an instance from the public constructor,
 * because only that constructor sets the sync helper it calls.
 */
package com.server.auditor.ssh.client.utils.connection;

import android.text.TextUtils;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.exceptions.ItemNotFoundException;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupShareTask;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostApiAdapter;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.HostListConverter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HostRepository {
    HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
    private HostsApiAdapter hostsApiAdapter;
    TagHostDBAdapter tagHostDBAdapter;
    private TagHostApiAdapter tagHostApiAdapter;
    /**
     * Supplies the sharing manager that validateSharing consults and sets or clears the shared
     * state of hosts and groups.
     */
    private GroupShareTask hostGroupManager;
    private SyncServiceHelper syncServiceHelper;

    HostRepository() {
        AdapterRegistry.getInstance().getGroupDBAdapter();
        hostsApiAdapter = AdapterRegistry.getInstance().getHostsApiAdapter();
        tagHostDBAdapter = AdapterRegistry.getInstance().getTagHostDBAdapter();
        tagHostApiAdapter = AdapterRegistry.getInstance().getTagHostApiAdapter();
        hostGroupManager =new GroupShareTask();
    }

    /**
     * Throws IllegalStateException with a user-facing message when the chain's hosts do not match
     * the sharing state of the host's group; an empty chain always passes.
     */
    private void validateSharing(ChainingHost chainingHost, boolean sharedHost) {
        // Rejects any non-empty chain under a shared group when the sharing manager does not allow
        // sharing hosts, before looking at individual hosts.
        if (sharedHost && chainingHost.getHostList().size() > 0 &&
                !hostGroupManager.getSharingManager().canShareHosts()) {
            throw new IllegalStateException("At the moment we are not support sharing hosts with a host chain.");
        }

        // Every chain host must have the same shared flag as the group: under a shared group the
        // first unshared host throws, and under an unshared group the first shared host throws.
        // For example, a shared group whose chain holds an unshared host with an empty alias and
        // address db.local fails naming "db.local".
        for (Host host: chainingHost.getHostList()) {
            if (sharedHost && !host.isShared()) {
                String hostLabel = host.getAlias();
                // The message names the host by alias, falling back to its address when the alias
                // is empty.
                if (TextUtils.isEmpty(hostLabel)) {
                    hostLabel = host.getHost();
                }

                throw new IllegalStateException(
                        "At least one host in the host chain is not shared.\n" +
                                "Conflicting host is \"" + hostLabel + "\".\nPlease share all chain hosts or clear the chain."
                );

            } else if (!sharedHost && host.isShared()) {
                String hostLabel = host.getAlias();
                if (TextUtils.isEmpty(hostLabel)) {
                    hostLabel = host.getHost();
                }

                throw new IllegalStateException(
                        "At least one host in the host chain is shared.\n" +
                                "Conflicting host is \"" + hostLabel + "\".\nConsider stop sharing this group."
                );
            }
        }
    }

    /**
     * Removes a host id from every non-deleted chain that lists it and rewrites each changed chain
     * row, keyed by its SSH config id; chains without the id are not written.
     */
    private void unlinkFromChains(long hostId) {
        List<ChainHostsDBModel> chainHostsDBModels = AdapterRegistry.getInstance()
                .getChainHostsDBAdapter()
                .getItemListWhichNotDeleted();

        for (ChainHostsDBModel model: chainHostsDBModels) {
            ArrayList<Long> hostsList = HostListConverter.parseIdList(model.getChainigHosts());
            if (hostsList.contains(hostId)) {
                // hostId is a primitive long, so the call boxes it to Long and uses
                // remove(Object), dropping the matching entry rather than an index; for the list
                // [3, 7, 9] and id 7 the list becomes [3, 9].
                hostsList.remove(hostId);
                model.setChainigHosts(HostListConverter.idListToString(hostsList));
                model.setStatus(1);

                AdapterRegistry.getInstance()
                        .getChainHostsDBAdapter()
                        .editByConfigId(
                                model.getSshConfigId(),
                                model.toContentValues());
            }
        }
    }

    /**
     * Delegates to the package-private constructor for the adapters, then stores the sync helper
     * that saveHost uses.
     */
    public HostRepository(SyncServiceHelper syncServiceHelper) {
        this();
        this.syncServiceHelper = syncServiceHelper;
    }



    /*** Method saves host and updates related items
     *
     * @return Id in local DB
     */
    public int saveHost(Host host, ChainingHost chainingHost, List<TagDBModel> tags) {
        // groupShared is true only when sync and sharing are both enabled and the host's group
        // exists and is shared; it decides which direction validateSharing checks.
        boolean groupShared = TermiusStorage.getInstance().isSyncEnabled() &&
                TermiusStorage.getInstance().isSharingEnabled() &&
                host.getGroup() != null && host.getGroup().isShared();

        // Validation runs before anything is written, so a rejected chain leaves the database
        // unchanged.
        if (chainingHost != null && TermiusStorage.getInstance().isSyncEnabled() &&
                TermiusStorage.getInstance().isSharingEnabled()) {
            validateSharing(chainingHost, groupShared);
        }

        host.setInteractionDate(DateTimeUtils.formatDateTime(new Date()));
        // Each config helper may receive null properties; LocalConfigHelper returns null in that
        // case, and the resulting ids go into the host row below.
        Long sshConfigId = SshConfigHelper.saveSshConfig(host.getSshProperties());
        Long localConfigId = LocalConfigHelper.saveLocalConfig(host.getLocalProperties());
        Long telnetConfigId = TelnetConfigHelper.saveTelnetConfig(host.getTelnetProperties());
        Long mainHostId;
        // The chain is tied to the host through its SSH config id, so it is synced only when an
        // SSH config id was returned.
        if (sshConfigId != null && chainingHost != null) {
            chainingHost.setSshConfigId(sshConfigId);
            ChainHostsSync.sync(chainingHost);
        }
        mainHostId = sshConfigId;
        Long groupId = null;
        if (host.getGroup() != null) {
            groupId = host.getGroup().getIdInDatabase();
            // A group with no positive local id is not yet stored, so it is added first and its
            // new id is used for the host row.
            if (groupId <= 0) {
                groupId = AdapterRegistry.getInstance().getGroupDBAdapter().add(host.getGroup());
            }
        }
        HostDBModel item = host.toDBModel(mainHostId, telnetConfigId, localConfigId, groupId,
                host.getRecentConnectionDate(), host.getInteractionDate());
        // postItem returns the new local id of the host, which the tags and sharing state below
        // are keyed on.
        Long id = hostsApiAdapter.postItem(item);
        TagHostHelper.saveTagsForHost(id, tags);

        if (TermiusStorage.getInstance().isSyncEnabled() && TermiusStorage.getInstance().isSharingEnabled()) {
            SyncableModel model = null;
            // The shared flag is read back from the stored group; for a host without a group,
            // model stays null and the host is marked unshared.
            if (item.getGroupId()!=null) {
                model = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(item.getGroupId());
            }

            hostGroupManager.setHostShared(id, model != null && model.isShared());
        }

        // Needs the instance to come from the public constructor, the only one that sets
        // syncServiceHelper.
        syncServiceHelper.startFullSync();
        // Local hosts are not reported to analytics; every other host type triggers onHostCreated.
        if (!host.getHostType().equals(HostType.local)) {
            AnalyticsTracker
                    .getInstance()
                    .onHostCreated();
        }

        // The long id is narrowed to int, keeping only its low 32 bits.
        return id.intValue();
    }

    /*** Method for updating Host with patch method. Updates related to the Host items as well
     *
     * @throws ItemNotFoundException if the stored host is not found
     */
    public boolean updateHost(long idInDatabase, Host host) throws ItemNotFoundException {
        // get all tags for host
        List<TagHostDBModel> tagHostDBModels = AdapterRegistry.getInstance().getTagHostDBAdapter().getItemList(
                String.format("%s=%s AND %s!=%s",
                        "host_id", idInDatabase,
                        "status", 2)
        );
        // Tag links for the host whose status is not 2 are collected (for host 5 the filter reads
        // host_id=5 AND status!=2), and each is resolved to its TagDBModel so the four-argument
        // overload rewrites the same tag set.
        List<TagDBModel> tags = new ArrayList<>();
        for (TagHostDBModel tagHostDBModel : tagHostDBModels) {
            tags.add(AdapterRegistry.getInstance().getTagDBAdapter().getItemByLocalId(tagHostDBModel.getTagId()));
        }

        // A null chain skips chain validation and chain sync, so any existing chain is not
        // touched.
        boolean isUpdated = updateHost(idInDatabase, host, null, tags);
        if(isUpdated) {
            // The full sync goes through the registry's helper rather than the field, so this
            // overload works on instances from either constructor.
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        }
        return isUpdated;
    }

    /*** Method for updating Host with patch method. Updates related to the Host items as well
     *
     * @throws ItemNotFoundException if the stored host is not found
     */
    public boolean updateHost(long idInDatabase, Host host, ChainingHost chainingHost,
                              List<TagDBModel> tags) throws ItemNotFoundException {
        // Stays false unless putItem reports exactly one changed row.
        boolean isUpdated = false;
        boolean groupShared =
                TermiusStorage.getInstance().isSyncEnabled() &&
                        TermiusStorage.getInstance().isSharingEnabled() &&
                        host.getGroup() != null && host.getGroup().isShared();

        if (chainingHost != null && TermiusStorage.getInstance().isSyncEnabled() &&
                TermiusStorage.getInstance().isSharingEnabled()) {
            validateSharing(chainingHost, groupShared);
        }

        // A missing stored host ends in ItemNotFoundException from the else branch, after
        // validation but before any config or row is written.
        HostDBModel oldHostDBModel = hostsDBAdapter.getItemByLocalId(idInDatabase);
        if (oldHostDBModel != null) {
            host.setId(idInDatabase);
            HostDBModel newHostDBModel = host.patchHostDBModel(oldHostDBModel);

            newHostDBModel.setInteractionDate(DateTimeUtils.formatDateTime(new Date()));

            // The shared flag is carried over from the stored row; any sharing change is applied
            // separately through hostGroupManager after the write.
            newHostDBModel.setShared(oldHostDBModel.isShared());
            // Only the configs matching the host type are touched: a local host updates its local
            // config, a remote host its SSH and telnet configs, and any other type changes no
            // config.
            if (host.getHostType() == HostType.local) {
                // Each config follows the same four cases: stored with no new properties deletes
                // it and clears the id, stored with new properties updates it in place, not stored
                // with new properties saves a new one, and neither leaves the id null.
                if (oldHostDBModel.hasLocalConfig()) {
                    if (host.getLocalProperties() == null) {
                        LocalConfigHelper.deleteLocalConfig(oldHostDBModel.getLocalConfigId());
                        newHostDBModel.setLocalConfigId(null);
                    } else {
                        newHostDBModel.setLocalConfigId(
                                LocalConfigHelper.updateLocalConfig(oldHostDBModel.getLocalConfigId(), host.getLocalProperties())
                        );
                    }
                } else {
                    newHostDBModel.setLocalConfigId(
                            host.getLocalProperties() != null ?
                                    LocalConfigHelper.saveLocalConfig(host.getLocalProperties()) :
                                    null
                    );
                }
            } else if (host.getHostType() == HostType.remote) {
                if (oldHostDBModel.hasSshConfig()) {
                    if (host.getSshProperties() == null) {
                        SshConfigHelper.deleteSshConfig(oldHostDBModel.getSshConfigId());
                        newHostDBModel.setSshConfigId(null);
                    } else {
                        Long sshConfigId = SshConfigHelper.updateSshConfig(oldHostDBModel.getSshConfigId(), host.getSshProperties());
                        // The chain is synced against the SSH config id returned by the update.
                        if (chainingHost != null) {
                            chainingHost.setSshConfigId(sshConfigId);
                            ChainHostsSync.sync(chainingHost);
                        }
                        newHostDBModel.setSshConfigId(sshConfigId);
                    }
                } else {
                    Long sshConfigId = null;
                    if (host.getSshProperties() != null) {
                        sshConfigId = SshConfigHelper.saveSshConfig(host.getSshProperties());
                        // Without SSH properties no config is created, so the chain is not synced
                        // in that case.
                        if (chainingHost != null) {
                            chainingHost.setSshConfigId(sshConfigId);
                            ChainHostsSync.sync(chainingHost);
                        }
                    }
                    newHostDBModel.setSshConfigId(sshConfigId);
                }

                if (oldHostDBModel.hasTelnetConfig()) {
                    if (host.getTelnetProperties() == null) {
                        TelnetConfigHelper.deleteTelnetConfig(oldHostDBModel.getTelnetConfigId());
                        newHostDBModel.setTelnetConfigId(null);
                    } else {
                        newHostDBModel.setTelnetConfigId(TelnetConfigHelper.updateTelnetConfig(
                                oldHostDBModel.getTelnetConfigId(), host.getTelnetProperties()));
                    }
                } else {
                    newHostDBModel.setTelnetConfigId(
                            host.getTelnetProperties() != null ? TelnetConfigHelper.saveTelnetConfig(host.getTelnetProperties()) : null);
                }
            }

            // Open terminal connections for this host get the new color scheme for each protocol
            // where both the connection and the updated host carry properties; this runs before
            // the database write and is not undone if putItem fails.
            List<ActiveConnection> activeConnections = SessionManager.getInstance().getActiveTerminalConnection();
            for (ActiveConnection connection : activeConnections) {
                if (connection.getHostId() != null && connection.getHostId().equals(idInDatabase)) {
                    if (host.getSshProperties() != null && connection.getSshProperties() != null) {
                        connection.getSshProperties().setColorScheme(host.getSshProperties().getColorScheme());
                    }

                    if (host.getTelnetProperties() != null && connection.getTelnetProperties() != null) {
                        connection.getTelnetProperties().setColorScheme(host.getTelnetProperties().getColorScheme());
                    }

                    if (host.getLocalProperties() != null && connection.getLocalProperties() != null) {
                        connection.getLocalProperties().setColorScheme(host.getLocalProperties().getColorScheme());
                    }
                }
            }

            // putItem must report exactly one row for the update to count; tags and sharing are
            // written only after that.
            isUpdated = hostsApiAdapter.putItem(newHostDBModel) == 1;

            if (isUpdated) {
                TagHostHelper.saveTagsForHost(idInDatabase, tags);

                if (TermiusStorage.getInstance().isSyncEnabled() && TermiusStorage.getInstance().isSharingEnabled()) {
                    // Here the shared flag comes from groupShared, whereas saveHost reads it back
                    // from the stored group.
                    hostGroupManager.setHostShared(newHostDBModel.getIdInDatabase(), groupShared);
                }
            }
        } else {
            throw new ItemNotFoundException("Old Host DB is not found");
        }

        return isUpdated;
    }

    /*** Method deletes host and set is as deleted to the related items
     */
    public void deleteHost(long hostDBModelId) {
        HostDBModel hostDBModel = hostsDBAdapter.getItemByLocalId(hostDBModelId);

        // A shared host is deleted only while sharing is enabled; otherwise the method returns
        // without changing anything.
        if (!hostDBModel.isShared() || TermiusStorage.getInstance().isSharingEnabled()) {
            // Chain links are removed only for hosts that have an SSH config.
            if (hostDBModel.getSshConfigId() != null) {
                SshConfigHelper.deleteSshConfig(hostDBModel.getSshConfigId());
                unlinkFromChains(hostDBModelId);
            }

            if (hostDBModel.getLocalConfigId() != null) {
                LocalConfigHelper.deleteLocalConfig(hostDBModel.getLocalConfigId());
            }

            if (hostDBModel.getTelnetConfigId() != null) {
                TelnetConfigHelper.deleteTelnetConfig(hostDBModel.getTelnetConfigId());
            }

            // All non-deleted tag links are scanned, and those pointing at this host are deleted
            // through the API adapter.
            List<TagHostDBModel> tagHostModels = tagHostDBAdapter.getItemListWhichNotDeleted();
            for (TagHostDBModel tagHostDBModel : tagHostModels) {
                if (tagHostDBModel.getHostId() == hostDBModelId) {
                    tagHostApiAdapter.deleteItem(tagHostDBModel);
                }
            }

            if (hostDBModel.isShared() && TermiusStorage.getInstance().isSharingEnabled()) {
                hostGroupManager.unshareGroup(hostGroupManager.getSharedGroupId());
            }

            // The host row goes last, after the items that refer to it.
            hostsApiAdapter.deleteItem(hostDBModel);
        }
    }

    public static String getHostLabel(Host host) {
        if (!TextUtils.isEmpty(host.getAlias())) {
            return host.getAlias();
        }

        String username = "";
        Integer port = 0;

        if (host.getType() == ConnectionType.ssh) {
            username = host.getSafeSshProperties().getUser();
            port = host.getSafeSshProperties().getPort();
        }

        if (TextUtils.isEmpty(username)) {
            return host.getHost();
        } else if (port == null || port == 0) {
            return String.format("%s@%s", username, host.getHost());
        }

        return String.format("%s@%s:%d", username, host.getHost(), port);
    }
}
