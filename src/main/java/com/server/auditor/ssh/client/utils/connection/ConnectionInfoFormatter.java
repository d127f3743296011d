/*
 * Builds short readable summaries of a connection from a protocol label, the SSH and telnet user
 * names, the OS type and tag titles. The constructor loads all non-deleted tag-host links once,
 * and getConnectionTags matches against that list, so links changed later are not seen by the same
 * instance. getInfoList collects the parts and getHighlightedInfo joins them with commas into a
 * span builder that can highlight search matches. getInfoString builds a similar plain string, but
 * without the OS entry and with tags taken from the connection's host record.
 */
package com.server.auditor.ssh.client.utils.connection;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.utils.SpannableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionInfoFormatter {

    private HostsDBAdapter hostsDBAdapter;
    /**
     * Filled once in the constructor; every tag lookup scans this in-memory list instead of
     * querying links again.
     */
    private final List<TagHostDBModel> tagHosts = new ArrayList<>();

    public ConnectionInfoFormatter() {
        hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        tagHosts.addAll(AdapterRegistry.getInstance().getTagHostDBAdapter().getItemListWhichNotDeleted());
    }

    /**
     * Collects the tags linked to the connection by comparing its id to each cached link's host id
     * and loading the linked tag by local id; links whose tag does not load are skipped. The
     * HashSet drops repeated tags as TagDBModel equality defines them. The result is sorted by
     * TagDBModel's natural order and then reversed, so it comes back in descending order.
     */
    private ArrayList<TagDBModel> getConnectionTags(Connection connection) {
        Set<TagDBModel> tags = new HashSet<>();
        TagHostDBModel currentTagHost;
        TagDBModel currentTag;
        for (TagHostDBModel tagHost : tagHosts) {
            if (connection.getId() == tagHost.getHostId()) {
                currentTagHost = tagHost;
                currentTag = AdapterRegistry.getInstance().getTagDBAdapter()
                        .getItemByLocalId(currentTagHost.getTagId());
                if (currentTag != null) {
                    tags.add(currentTag);
                }
            }
        }

        ArrayList<TagDBModel> tagsArray = new ArrayList<>(tags);
        Collections.sort(tagsArray);
        Collections.reverse(tagsArray);
        return tagsArray;
    }

    /**
     * Joins the info list with ", " between items, so ["ssh", "root"] becomes "ssh, root" with no
     * trailing separator. Calling with no match arguments passes an empty array, not null, so
     * highlightMatches still runs; only an explicit null skips it.
     */
    public SpannableStringBuilder getHighlightedInfo(Connection connection, String... match) {

        final SpannableStringBuilder builder = new SpannableStringBuilder();

        List<String> data = getInfoList(connection);
        for (int i = 0; i < data.size(); i++) {
            builder.append(data.get(i));
            if (i < data.size() - 1) {
                builder.append(", ");
            }
        }

        if (match != null) {
            return SpannableUtils.highlightMatches(match, builder);
        } else {
            return builder;
        }
    }

    public List<String> getInfoList(Connection connection) {
        List<String> info = new ArrayList<>();
        Context applicationContext = TermiusApplication.getTermiusAppContext();
        if (applicationContext != null) {
            // The type label needs the app context for string resources; without a context no
            // label is added, but the user, OS and tag entries still are.
            switch (connection.getType()) {
                case ssh:
                    // Mosh replaces the ssh label rather than adding to it.
                    if (!connection.getSafeSshProperties().isUseMosh()) {
                        info.add(connection.getType().toString());
                    } else {
                        info.add(applicationContext.getString(R.string.mosh_tag));
                    }
                    break;
                // A combined connection yields two labels, ssh or mosh first and then telnet.
                case both_ssh_telnet:
                    if (!connection.getSafeSshProperties().isUseMosh()) {
                        info.add(applicationContext.getString(R.string.ssh_tag));
                    } else {
                        info.add(applicationContext.getString(R.string.mosh_tag));
                    }

                    info.add(applicationContext.getString(R.string.telnet_tag));
                    break;
                case telnet:
                case local:
                    info.add(connection.getType().toString());
                    break;
            }
        }

        if (!TextUtils.isEmpty(connection.getSafeSshProperties().getUser())) {
            info.add(connection.getSafeSshProperties().getUser());
        }

        if (connection.getTelnetProperties() != null && connection.getTelnetProperties().getIdentity() != null && !TextUtils.isEmpty(connection.getTelnetProperties().getIdentity().getUsername())) {
            info.add(connection.getTelnetProperties().getIdentity().getUsername());
        }

        // The OS entry is the enum's text in lower case, and is left out when the type is none.
        if (connection.getOsModelType() != OsModelType.none) {
            info.add(connection.getOsModelType().toString().toLowerCase());
        }

        // Tag titles come last, in the descending order getConnectionTags returns.
        for (TagDBModel tag : getConnectionTags(connection)) {
            info.add(tag.getTitle());
        }

        return info;
    }

    public String getInfoString(Connection connection) {
        Context applicationContext = TermiusApplication.getTermiusAppContext();
        List<String> data = new ArrayList<>();
        if (applicationContext != null) {
            // Only telnet, local and ssh types add a label here; other types add none.
            switch (connection.getType()) {
                case telnet:
                case local:
                    data.add(connection.getType().toString());
                    break;
                case ssh:
                    if (!connection.getSafeSshProperties().isUseMosh()) {
                        data.add(connection.getType().toString());
                    } else {
                        data.add(applicationContext.getString(R.string.mosh_tag));
                    }
                    break;
            }
        }

        if (!TextUtils.isEmpty(connection.getSafeSshProperties().getUser())) {
            data.add(connection.getSafeSshProperties().getUser());
        }

        if (connection.getTelnetProperties() != null && connection.getTelnetProperties().getIdentity() != null && !TextUtils.isEmpty(connection.getTelnetProperties().getIdentity().getUsername())) {
            data.add(connection.getTelnetProperties().getIdentity().getUsername());
        }

        // Tags come from the host record loaded by host id rather than from the connection itself,
        // and are skipped when there is no host id.
        if (connection.getHostId() != null) {
            for (TagDBModel tag : getConnectionTags(hostsDBAdapter.getApplicationModel(connection.getHostId()))) {
                data.add(tag.getTitle());
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            stringBuilder.append(data.get(i));
            if (i < data.size() - 1) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.toString();
    }
}
