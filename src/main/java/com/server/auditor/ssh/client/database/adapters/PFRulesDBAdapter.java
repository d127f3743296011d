/*
 * Reads and writes port forwarding rules in the port_forwarding table. For sync, a rule's host id
 * is rewritten to that host's server id. For the list screen, getItemsForBaseAdapter pairs each
 * rule with its host, an active flag and a one-line description built by makeDescriptionString.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

import java.util.ArrayList;
import java.util.List;

public class PFRulesDBAdapter extends DbAdapterAbstract<RuleDBModel> {

    public PFRulesDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "port_forwarding";
    }

    @Override
    public RuleDBModel createItemFromCursor(Cursor cursor) {
        return new RuleDBModel(cursor);
    }

    @Override
    public RuleDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        RuleDBModel item = new RuleDBModel(cursor);
        // A rule whose host still has id_on_server -1 keeps the local host id.
        item.setHostId(toRemoteId(AdapterRegistry.getInstance().getHostsDBAdapter(), item.getHostId()));
        return item;
    }

    /**
     * The rules that are not deleted and whose host still exists; a rule is active when a port
     * forwarding session runs under its id.
     */
    public List<PFRuleViewItem> getItemsForBaseAdapter(List<Integer> activeSessionIds) {
        List<PFRuleViewItem> items = new ArrayList<>();
        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        for (RuleDBModel rule : getItemListWhichNotDeleted()) {
            // A rule with no host id, or whose host lookup returns null, is dropped from the list.
            Host host = rule.getHostId() != null ? hostsDBAdapter.getApplicationModel(rule.getHostId()) : null;
            if (host != null) {
                // The int cast lets contains compare an Integer with Integers, since a boxed long
                // id would never match one. A null list means no rule is active.
                boolean active = activeSessionIds != null && activeSessionIds.contains((int) rule.getIdInDatabase());
                items.add(new PFRuleViewItem(rule, host, active, makeDescriptionString(rule.getType(),
                        rule.getBoundAddress(), rule.getLocalPort(), rule.getHost(), rule.getRemotePort())));
            }
        }
        return items;
    }

    /**
     * "bound:local → host:remote" for a local rule, the other way round for a remote rule, and
     * "bound:local" for a dynamic rule.
     */
    public static String makeDescriptionString(String type, String boundAddress, int localPort, String host, int remotePort) {
        String local = boundAddress + ":" + localPort;
        String remote = host + ":" + remotePort;
        if ("Dynamic Rule".equals(type)) {
            return local;
        } else if ("Remote Rule".equals(type)) {
            return remote + " \u2192 " + local;
        }
        return local + " \u2192 " + remote;
    }
}
