package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups and hosts whose shared flag has to change so that each follows the group tree it
 * sits in.
 */
public class GroupShareResult {

    /**
     * Filled by GroupShareTask.collectChanges. applyChanges inverts each entry's flag rather than
     * setting it.
     */
    final List<GroupDBModel> groups = new ArrayList<>();
    final List<HostDBModel> hosts = new ArrayList<>();

    public boolean isEmpty() {
        return groups.isEmpty() && hosts.isEmpty();
    }
}
