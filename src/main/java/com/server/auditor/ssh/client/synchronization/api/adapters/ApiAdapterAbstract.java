/*
 * Records local creates, edits and deletes of one entity type in its database adapter, stamping a
 * status on each item as it goes. postItem and putItem set status 1 before writing, while
 * deleteItem either rewrites the item with status 2 or removes its row, depending on the server
 * id. Items are addressed by their local database id, narrowed from long to int.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;
import com.server.auditor.ssh.client.callbacks.IdentifiableItem;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;

public abstract class ApiAdapterAbstract<T extends ContentValuesConvertible & IdentifiableItem> {

    private DbAdapterAbstract<T> mDBAdapter;

    public ApiAdapterAbstract(DbAdapterAbstract<T> dbAdapter) {
        mDBAdapter = dbAdapter;
    }

    public void deleteItem(T itemForDeletion) {
        if (itemForDeletion == null) {
            return;
        }

        IdentifiableItem identifiableItem = (IdentifiableItem) itemForDeletion;
        Long serverIdOfItem = identifiableItem.getIdOnServer();
        int localIdOfItem = Long.valueOf(identifiableItem.getIdInDatabase()).intValue();

        // With no server id on the object, the server id of the stored row with the same local id
        // is used instead.
        if (serverIdOfItem == null) {
            serverIdOfItem = ((IdentifiableItem) mDBAdapter.getItemByLocalId(
                    localIdOfItem)).getIdOnServer();
        }

        if (serverIdOfItem != -1) {
            // items known to the server are only marked as deleted (status 2)
            identifiableItem.setStatus(2);
            mDBAdapter.editByLocalId(localIdOfItem, itemForDeletion);
        } else {
            mDBAdapter.removeItemByLocalId(localIdOfItem);
        }
    }

    public Long postItem(T itemForAdding) {
        ((IdentifiableItem) itemForAdding).setStatus(1);
        // The id the adapter returns is written back into the item, so later putItem or deleteItem
        // calls on this object reach its row.
        Long localId = mDBAdapter.add(itemForAdding);
        ((IdentifiableItem) itemForAdding).setIdInDatabase(localId);
        return localId;
    }

    public int putItem(T itemForEditing) {
        if (itemForEditing == null) {
            return -1;
        }

        IdentifiableItem identifiableItem = (IdentifiableItem) itemForEditing;
        int localIdOfItem = Long.valueOf(identifiableItem.getIdInDatabase()).intValue();
        identifiableItem.setStatus(1);

        return mDBAdapter.editByLocalId(localIdOfItem, itemForEditing);
    }
}
