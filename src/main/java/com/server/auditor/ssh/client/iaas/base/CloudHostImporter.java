package com.server.auditor.ssh.client.iaas.base;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.connection.HostRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves the chosen cloud hosts as SSH hosts in the given group. Each host gets the chosen tags
 * plus one tag per detail of the cloud host, reusing a stored tag of the same title.
 */
public final class CloudHostImporter {

    private CloudHostImporter() {
    }

    /**
     * Group may be null. Hosts and each host's details must not be null, since both are iterated
     * directly.
     */
    public static void importHosts(GroupDBModel group, List<TagDBModel> tags, List<CloudHost> hosts) {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // A new group is stored once here, so the hosts share it rather than each adding a copy.
        if (group != null && group.getIdInDatabase() <= 0) {
            group.setIdInDatabase(registry.getGroupDBAdapter().add(group));
        }
        HostRepository repository = new HostRepository(registry.getSyncServiceHelper());
        TagDBAdapter tagDBAdapter = registry.getTagDBAdapter();
        for (CloudHost cloudHost : hosts) {
            // A fresh copy per host, so detail tags added for one host never carry over to the
            // next.
            List<TagDBModel> hostTags = new ArrayList<>(tags);
            for (String detail : cloudHost.getDetails()) {
                // A stored tag with this title is reused; otherwise a new, unsaved tag model
                // carries the detail.
                TagDBModel tag = tagDBAdapter.getDBItemByLabel(detail);
                hostTags.add(tag != null ? tag : new TagDBModel(detail));
            }
            // Each host starts with default SSH properties; only address, name and group come from
            // the cloud.
            Host host = new Host(cloudHost.getIdentifier(), cloudHost.getDisplayName(), new SshProperties(),
                    null, null, group, null);
            repository.saveHost(host, null, hostTags);
        }
    }
}
