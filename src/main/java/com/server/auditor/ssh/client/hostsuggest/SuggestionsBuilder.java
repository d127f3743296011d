/*
 * Turns the saved hosts plus connection history into one suggestions section, and separately ranks
 * the hosts to pick up to three most-used ones for the recent-hosts builder. The constructor does
 * all the work: it fills hosts from selectFrequent, then adds a row for every host passed in, then
 * one row for each history entry not equal to any earlier row's connection.
 */
package com.server.auditor.ssh.client.hostsuggest;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.comparators.HostAliasComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostInteractionComparator;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItem;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItemFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SuggestionsBuilder {
    private final List<SuggestionItem> items = new ArrayList<>();
    private final List<Host> hosts;

    SuggestionsBuilder(List<Host> hosts,
                       List<UsedHost> usedHosts) {
        this.hosts = selectFrequent(hosts);
        items.clear();
        items.addAll(SuggestionItemFactory.forConnections(hosts, R.string.suggestions));
        for (UsedHost host : usedHosts) {
            // Duplicates are found by equals against each row's connection, so a history entry
            // matching a host row or an earlier history row is dropped.
            if (!isAlreadySuggested(items, host)) {
                items.add(SuggestionItemFactory.forUsedHost(host, R.string.suggestions));
            }
        }

    }

    List<Host> getHosts() {
        return hosts;
    }

    public List<SuggestionItem> getItems() {
        return items;
    }

    private boolean isAlreadySuggested(List<SuggestionItem> items, UsedHost host) {
        for (SuggestionItem suggestionItem : items) {
            if (host.equals(suggestionItem.getConnection())) {
                return true;
            }
        }
        return false;
    }

    private List<Host> selectFrequent(List<Host> hosts) {
        HostAliasComparator aliasComparator = new HostAliasComparator();
        final HostInteractionComparator interactionComparator = new HostInteractionComparator();
        // Sorting a copy leaves the caller's list in its original order.
        List<Host> sortedHosts = new ArrayList<>(hosts.size());
        sortedHosts.addAll(hosts);

        Collections.sort(sortedHosts, new Comparator<Host>() {
            @Override
            public int compare(Host o1, Host o2) {
                Integer int1 = o2.getUseCounter();
                Integer int2 = o1.getUseCounter();
                int result = int1.compareTo(int2);
                if (result == 0) {
                    result = interactionComparator.compare(o2, o1);
                }
                if (result == 0) {
                    return aliasComparator.compare(o1, o2);
                }
                return result;
            }
        });

        List<Host> selected = new ArrayList<Host>();

        // Keeps the first three hosts with a positive counter: counters 7, 5, 2, 2, 0 give the
        // hosts with 7, 5 and whichever 2 ranks first after the tie-breaks; when all counters are
        // 0 the result is empty.
        for (Host host : sortedHosts) {
            if (host.getUseCounter() > 0) {
                selected.add(host);
                if (selected.size() >= 3) {
                    break;
                }
            }
        }

        return selected;
    }
}
