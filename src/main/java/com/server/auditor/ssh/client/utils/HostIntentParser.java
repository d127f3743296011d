/*
 * Turns an incoming Intent into a saved Host. The intent's data URI supplies user, host and port,
 * and extras supply a group name and a password. The values are normalized through SshUriBuilder
 * and matched against a group and tag, which are looked up by name and created in memory when
 * absent. An existing host with the same URI and a matching group is returned if one exists.
 * Otherwise the new host is saved through the HostRepository, with the tag attached.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.connection.HostRepository;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class HostIntentParser {
    /**
     * Returns null when no SSH URI can be built, for example when the data URI has no host. A null
     * or 0 port defaults to 22.
     */
    public static Host hostFromIntent(Intent intent) {
        Uri uri = intent.getData();
        String groupName = intent.getStringExtra("com.serverauditor.groupname");
        String password = intent.getStringExtra("com.serverauditor.password");
        URI parsedUri = SshUriBuilder.makeSshUri(
             uri.getUserInfo(),
             uri.getHost(),
             uri.getPort()
        );

        if (parsedUri == null) {
            return null;
        }

        // A missing or empty group name falls back to a fixed default name. The same name is used
        // for both the group and the tag.
        GroupDBModel group = getOrCreateGroup(groupName);
        TagDBModel tag = getOrCreateTag(groupName);
        Identity identity = new Identity(parsedUri.getUserInfo(), password, null, false);
        SshProperties sshProperties = new SshProperties(parsedUri.getPort(), null, null, null, identity, false, null);
        Host hostUIModel = new Host(parsedUri.getHost(), parsedUri.getHost(), sshProperties, null, null, group, null);
        List<TagDBModel> tags = new ArrayList<>();
        tags.add(tag);

        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        SyncServiceHelper apiServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        HostRepository mSyncManager = AdapterRegistry.getInstance().getSyncManager(apiServiceHelper);

        List<Host> allHostUIModel = hostsDBAdapter.getItemsForBaseAdapter();
        List<Host> filteredList = new ArrayList<>();
        // A stored host with the same URI is reused only when its group matches the model being
        // built: both have no group, or both have groups with equal titles. Once a host is reused,
        // later matches are compared against that host's group.
        for (Host host : allHostUIModel) {
            if (host.getUri().equals(hostUIModel.getUri())) {
                if (host.getGroup() == null) {
                    if (hostUIModel.getGroup() != null) continue;
                    hostUIModel = host;
                    filteredList.add(host);
                    continue;
                }

                if (hostUIModel.getGroup() == null ||
                        !host.getGroup().getTitle().equals(hostUIModel.getGroup().getTitle())) continue;
                filteredList.add(host);
                hostUIModel = host;
            }
        }

        // The host is saved only when nothing matched, so running the same intent again returns
        // the stored host instead of creating a duplicate.
        if (filteredList.isEmpty()) {
            mSyncManager.saveHost(hostUIModel, null, tags);
        }

        return hostUIModel;
    }

    /**
     * Returns the stored tag that equals a new tag of this name, according to TagDBModel.equals.
     * Otherwise it returns the new, unsaved instance, which is then saved along with the host.
     */
    private static TagDBModel getOrCreateTag(String tagName) {
        if (TextUtils.isEmpty(tagName)) {
            tagName = "ConnectBot";
        }

        TagDBModel tag = new TagDBModel(tagName);
        final List<TagDBModel> tags = AdapterRegistry.getInstance().getTagDBAdapter().getItemList(null);

        return tags.contains(tag) ? tags.get(tags.indexOf(tag)) : tag;
    }

    /**
     * Works the same way as getOrCreateTag, but looks through the stored groups.
     */
    private static GroupDBModel getOrCreateGroup(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            groupName = "ConnectBot";
        }

        GroupDBModel group = new GroupDBModel(groupName);
        List<GroupDBModel> groups = AdapterRegistry.getInstance().getGroupDBAdapter().getItemList(null);

        return groups.contains(group) ? groups.get(groups.indexOf(group)) : group;
    }
}
