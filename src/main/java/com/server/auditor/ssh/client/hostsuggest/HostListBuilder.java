/*
 * Builds the rows of the recent-hosts section, and every path ends with a local terminal row under
 * the utilities heading. With no connection history it shows the last three of the given hosts.
 * Otherwise it shows the frequent hosts, then up to three recent connections not already shown.
 * The constructor does all the work, filling the list that getItems returns.
 */
package com.server.auditor.ssh.client.hostsuggest;

import androidx.annotation.NonNull;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItem;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItemFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.utils.LocalUriHolder;

import java.util.ArrayList;
import java.util.List;

class HostListBuilder {
    /**
     * Reference local terminal host, used only to keep the local session out of the recent
     * connections; the utility row gets its own instance from createLocalHost.
     */
    private static final Host localHost =  new Host(LocalUriHolder.getLocalUri().getHost(),
            "Local Terminal", new LocalProperties("/system/bin/sh"));

    private final List<SuggestionItem> items = new ArrayList<>();

    HostListBuilder(@NonNull List<Host> hosts, @NonNull List<UsedHost> usedHosts, @NonNull List<Host> frequentHosts) {
        if (usedHosts.isEmpty()) {
            /* Populate with last 3 entries if current none are available */
            for (int idx = hosts.size() - 1; idx >= 0 && idx >= hosts.size() - 3; --idx) {
                items.add(SuggestionItemFactory.forHost(hosts.get(idx), R.string.last_hosts_title));
            }
            addUtilities();
        } else {
            /* Populate hosts according to measured statistics */
            populateFrequent(usedHosts, frequentHosts);
        }
    }

    private void populateFrequent(@NonNull List<UsedHost> usedHosts, @NonNull List<Host> hosts) {
        items.clear();

        // Frequent hosts come first, and collectRecent receives the same list so it can skip them.
        items.addAll(SuggestionItemFactory.forConnections(hosts, R.string.frequently_using_hosts));

        List<Connection> recentLimited = collectRecent(usedHosts, hosts);

        items.addAll(SuggestionItemFactory.forConnections(recentLimited, R.string.recent_connections));
        addUtilities();
    }

    private static Host createLocalHost() {
        return new Host(LocalUriHolder.getLocalUri().getHost(),
                "Local Terminal", new LocalProperties("/system/bin/sh"));
    }

    private void addUtilities() {
        items.add(SuggestionItemFactory.forHost(createLocalHost(), R.string.utilities));
    }

    @NonNull
    private List<Connection> collectRecent(@NonNull List<UsedHost> usedHosts, @NonNull List<Host> hosts) {
        List<Connection> recentLimited = new ArrayList<>();

        for (UsedHost host : usedHosts) {
            // Skips entries already in the frequent section, entries already collected (by equals
            // against the resolved connections) and the local terminal host.
            if (!containsHost(hosts, host) && !containsConnection(recentLimited, host) && !host.equals(localHost)) {
                recentLimited.add(resolveConnection(host));
            }
            // Checked after each entry, so at most three recent connections are kept however long
            // the history is.
            if (recentLimited.size() >= 3) {
                break;
            }
        }

        return recentLimited;
    }

    private boolean containsHost(List<Host> hosts, UsedHost host) {
        for (Host frequentItem : hosts) {
            // An entry counts as already shown only when it is host history and its host id equals
            // a frequent host's id; other used hosts never match here.
            if (host.isHostHistory() && host.getHostId().equals(frequentItem.getHostId())) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private Connection resolveConnection(UsedHost host) {
        // Prefers the stored Host record for this id, and falls back to the history entry itself
        // when it has no id or the lookup returns null.
        if (host.getHostId() == null) {
            return host;
        }

        Host item = AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(host.getHostId());
        if (item == null) {
            return host;
        }

        return item;
    }

    private boolean containsConnection(@NonNull List<Connection> items, @NonNull Connection host) {
        for (Connection item : items) {
            if (item.equals(host)) {
                return true;
            }
        }
        return false;
    }

    public List<SuggestionItem> getItems() {
        return items;
    }
}
