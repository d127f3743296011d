package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps sharing consistent with the group tree: a group and the hosts in it are shared with the
 * team exactly when the top group of their tree is.
 */
public class GroupShareTask {

    private final GroupDBAdapter mGroupDBAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();
    private final HostsDBAdapter mHostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();

    /**
     * Finds the groups and hosts whose shared flag differs from that of their top group.
     */
    public GroupShareResult collectChanges() {
        GroupShareResult result = new GroupShareResult();
        Map<Long, GroupDBModel> groups = new HashMap<>();
        // Deleted groups are left out. A group whose parent is missing here counts as the top of
        // its own tree.
        for (GroupDBModel group : mGroupDBAdapter.getItemListWhichNotDeleted()) {
            groups.put(group.getIdInDatabase(), group);
        }
        for (GroupDBModel group : groups.values()) {
            if (group.isShared() != isRootShared(group.getIdInDatabase(), groups)) {
                result.groups.add(group);
            }
        }
        for (HostDBModel host : mHostsDBAdapter.getItemListWhichNotDeleted()) {
            Long groupId = host.getGroupId();
            // Hosts with no group, with a local config id, or in a group not listed here are never
            // collected.
            if (groupId != null && host.getLocalConfigId() == null && groups.containsKey(groupId)
                    && host.isShared() != isRootShared(groupId, groups)) {
                result.hosts.add(host);
            }
        }
        return result;
    }

    /**
     * Flips the collected flags and marks the rows changed, so the next sync uploads them.
     */
    public void applyChanges(GroupShareResult result) {
        for (GroupDBModel group : result.groups) {
            // This flips the flag, so the result must come from collectChanges on the current
            // state. Applying it twice undoes it.
            group.setShared(!group.isShared());
            // Status 1 marks the row changed so the next sync uploads it.
            group.setStatus(1);
            mGroupDBAdapter.editByLocalId(group.getIdInDatabase(), group);
        }
        for (HostDBModel host : result.hosts) {
            host.setShared(!host.isShared());
            host.setStatus(1);
            mHostsDBAdapter.editByLocalId(host.getIdInDatabase(), host);
        }
    }

    /**
     * What may be shared; hosts in a host chain may not be shared yet.
     */
    public GroupShareTask getSharingManager() {
        return this;
    }

    public boolean canShareHosts() {
        return false;
    }

    public void setHostShared(long hostId, boolean shared) {
        HostDBModel host = mHostsDBAdapter.getItemByLocalId(hostId);
        // No write when the flag already matches, so the status is left alone and nothing is
        // uploaded.
        if (host != null && host.isShared() != shared) {
            host.setShared(shared);
            host.setStatus(1);
            mHostsDBAdapter.editByLocalId(hostId, host);
        }
    }

    /**
     * The local id of the top group shared with the team, or null when none is.
     */
    public Long getSharedGroupId() {
        for (GroupDBModel group : mGroupDBAdapter.getItemListWhichNotDeleted()) {
            // If several top groups are shared, the first in list order wins.
            if (group.isShared() && group.getParentGroupId() == null) {
                return group.getIdInDatabase();
            }
        }
        return null;
    }

    /**
     * Stops sharing the group; the groups and hosts in it follow on the next collectChanges.
     */
    public void unshareGroup(Long groupId) {
        GroupDBModel group = groupId != null ? mGroupDBAdapter.getItemByLocalId(groupId) : null;
        if (group != null) {
            group.setShared(false);
            group.setStatus(1);
            mGroupDBAdapter.editByLocalId(groupId, group);
            // Runs after the save so the recomputation sees this group unshared and its tree
            // follows.
            applyChanges(collectChanges());
        }
    }

    /**
     * Before a group is saved: a group placed in a shared tree is shared too.
     */
    public void prepareGroupSharing(GroupDBModel group, boolean inSharedRoot) {
        // Outside a shared tree the flag is left as it is. A later collectChanges reconciles it.
        if (inSharedRoot) {
            group.setShared(true);
        }
    }

    /**
     * After a group is saved: the groups and hosts in its tree follow the tree's top group.
     */
    public void applyGroupSharing(GroupDBModel group, boolean inSharedRoot) {
        // Recomputes over all groups and hosts, not only this group's tree.
        applyChanges(collectChanges());
    }

    /**
     * Walks up to the top group. With A shared and C in B in A, C gives true. In a cycle the walk
     * ends back on the starting group, so its own flag counts and it is never collected.
     */
    private static boolean isRootShared(long groupId, Map<Long, GroupDBModel> groups) {
        Set<Long> seen = new HashSet<>();
        GroupDBModel group = groups.get(groupId);
        while (group != null && group.getParentGroupId() != null && seen.add(group.getIdInDatabase())
                && groups.containsKey(group.getParentGroupId())) {
            group = groups.get(group.getParentGroupId());
        }
        return group != null && group.isShared();
    }
}
