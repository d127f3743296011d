package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;

import java.util.List;

/**
 * Keeps two stores: the history table, where new records go, and a cache table of the server's
 * history.
 */
public class HistoryApiAdapter extends ApiAdapterAbstract<LastConnectionDbModel> {

    private LastConnectionCacheDBAdapter mLastConnectionCacheDBAdapter;
    private LastConnectionDBAdapter mLastConnectionDBAdapter;

    public HistoryApiAdapter(LastConnectionCacheDBAdapter cacheDbAdapter, LastConnectionDBAdapter historyDbAdapter) {
        super(historyDbAdapter);
        mLastConnectionCacheDBAdapter = cacheDbAdapter;
        mLastConnectionDBAdapter = historyDbAdapter;
    }

    /**
     * Passing null to remove clears every row in both tables.
     */
    public void deleteAllItems() {
        mLastConnectionDBAdapter.remove(null);
        mLastConnectionCacheDBAdapter.remove(null);
    }

    /**
     * With sync the entry is looked up in the cache table; in local mode in the history table. An
     * id with no match does nothing.
     */
    public void deleteItemByLocalId(long localId) {
        LastConnectionDbModel connectionForDeletion;
        if (TermiusStorage.getInstance().isSyncEnabled()) {
            connectionForDeletion = mLastConnectionCacheDBAdapter.getItemByLocalId(localId);
        } else {
            connectionForDeletion = mLastConnectionDBAdapter.getItemByLocalId(localId);
        }

        if (connectionForDeletion != null) {
            deleteItem(connectionForDeletion);
        }
    }

    /**
     * In local mode the history table holds the records that postItem writes; with sync every
     * cached entry (the server's history) is returned, since no deletion marks are kept there.
     */
    public List<LastConnectionDbModel> getItemListWhichNotDeleted() {
        return TermiusStorage.getInstance().isSyncEnabled() ? mLastConnectionCacheDBAdapter.getItemList(null) :
                mLastConnectionDBAdapter.getItemListWhichNotDeleted();
    }

    /**
     * With sync a status 2 copy is first added to the history table and the cache entry is
     * dropped by remote id. The base delete then runs as well.
     */
    @Override
    public void deleteItem(LastConnectionDbModel itemForDeletion) {
        if (TermiusStorage.getInstance().isSyncEnabled()) {
            itemForDeletion.setStatus(2);
            mLastConnectionDBAdapter.add(itemForDeletion);
            mLastConnectionCacheDBAdapter.removeItemByRemoteId(itemForDeletion.getIdOnServer());
        }
        super.deleteItem(itemForDeletion);
    }
}
