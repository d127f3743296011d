/*
 * Reads and updates the chain_hosts table, where each row links one ssh config to an ordered list
 * of host ids kept as a single string that HostListConverter parses and rebuilds. For sync, rows
 * are read with the config id and every host id rewritten to server ids through toRemoteId. For
 * the app, getChainHostAppModelByConfigId finds the live chain of a config and loads each listed
 * host through the HostsDBAdapter taken from AdapterRegistry.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.HostListConverter;

import java.util.ArrayList;
import java.util.List;

public class ChainHostsDBAdapter extends DbAdapterAbstract<ChainHostsDBModel> {

    public ChainHostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "chain_hosts";
    }

    @Override
    public ChainHostsDBModel createItemFromCursor(Cursor cursor) {
        return new ChainHostsDBModel(cursor);
    }

    /**
     * The ssh config and each chained host are given by their server ids where synced.
     */
    @Override
    public ChainHostsDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        ChainHostsDBModel item = new ChainHostsDBModel(cursor);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // A config stored with id_on_server 42 is sent as 42; one still at -1 keeps its local id.
        item.setSshConfigId(toRemoteId(registry.getSshConfigDBAdapter(), item.getSshConfigId()));
        ArrayList<Long> hostIds = new ArrayList<>();
        // Ids are converted one by one in list order, so the chain order survives the rewrite.
        for (Long hostId : HostListConverter.parseIdList(item.getChainigHosts())) {
            hostIds.add(toRemoteId(registry.getHostsDBAdapter(), hostId));
        }
        item.setChainigHosts(HostListConverter.idListToString(hostIds));
        return item;
    }

    /**
     * The chain of the given ssh config that is not deleted, or null.
     */
    public ChainHostsDBModel getChainHostByConfigId(Long sshConfigId) {
        // A null id is turned away here, before String.valueOf would turn it into the text "null"
        // in the query.
        if (sshConfigId == null) {
            return null;
        }
        List<ChainHostsDBModel> items = getItemList("ssh_config_id = ? AND status != ?",
                new String[]{String.valueOf(sshConfigId), "2"});
        // If several live rows share the config, only the first one returned is used.
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The chain of the given ssh config with its hosts read in chain order; hosts that no longer
     * exist are left out. Null when the config has no chain.
     */
    public ChainingHost getChainHostAppModelByConfigId(Long sshConfigId) {
        ChainHostsDBModel model = getChainHostByConfigId(sshConfigId);
        if (model == null) {
            return null;
        }
        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        List<Host> hosts = new ArrayList<>();
        for (Long hostId : HostListConverter.parseIdList(model.getChainigHosts())) {
            Host host = hostsDBAdapter.getApplicationModel(hostId);
            if (host != null) {
                hosts.add(host);
            }
        }
        return new ChainingHost(sshConfigId, hosts);
    }

    /**
     * Updates every row of the config, deleted ones too, with the values exactly as given, and
     * returns how many rows changed.
     */
    public int editByConfigId(Long sshConfigId, ContentValues values) {
        return mContentResolver.update(getContentUri(), values, "ssh_config_id = ?",
                new String[]{String.valueOf(sshConfigId)});
    }
}
