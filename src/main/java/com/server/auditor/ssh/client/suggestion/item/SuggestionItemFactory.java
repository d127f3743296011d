/*
 * Static factory that maps each source of suggestions (used hosts, saved hosts, hint strings,
 * plain text rows and NSD discoveries) to its SuggestionItem subclass. It lets code outside the
 * package obtain HintItem and UsedHostItem, which are package-private.
 */
package com.server.auditor.ssh.client.suggestion.item;

import android.annotation.TargetApi;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.Collection;

public final class SuggestionItemFactory {

    public static SuggestionItem forUsedHost(UsedHost usedHost, Integer pos) {
        return new UsedHostItem(usedHost, pos);
    }

    public static SuggestionItem forHost(Host host, Integer pos) {
        return new HostItem(host, pos);
    }

    public static SuggestionItem forHint(String hintQuery, Integer pos, String queryString) {
        return new HintItem(hintQuery, pos, queryString);
    }

    public static SuggestionItem forText(String title, int color, Integer pos, String text) {
        return new TextItem(title, color, pos, text);
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static SuggestionItem forDiscovered(NsdServiceInfo resolvedService, int pos) {
        return new DiscoveredHostItem(resolvedService, pos);
    }

    /**
     * Gives every converted item the same position value i. UsedHost is tested before Host, so an
     * object that is both becomes a UsedHostItem; connections that are neither are skipped, so the
     * result can be shorter than the input.
     */
    public static Collection<? extends SuggestionItem> forConnections(
            Collection<? extends Connection> items, int i) {

        Collection<SuggestionItem> result = new ArrayList<>(items.size());
        for (Connection item : items) {
            if (item instanceof UsedHost) {
                result.add(forUsedHost((UsedHost) item, i));
            } else if (item instanceof Host) {
                result.add(forHost((Host) item, i));
            }
        }

        return result;
    }
}
