package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.AdapterInterface;
import com.server.auditor.ssh.client.database.models.SyncableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the bulk upload items of one table: every row changed locally (status 1), made by the
 * local creator while the row is not on the server yet and by the remote creator after.
 */
public class BulkApiAdapter<B, M extends SyncableModel> {

    /**
     * Makes the upload item of one local row.
     */
    public interface BulkItemCreator<B, M> {
        B createItem(M item);
    }

    protected AdapterInterface<M> mAdapter;
    protected BulkItemCreator<B, M> mLocalCreator;
    protected BulkItemCreator<B, M> mRemoteCreator;

    public BulkApiAdapter(AdapterInterface<M> dbAdapter, BulkItemCreator<B, M> localItemCreator,
                          BulkItemCreator<B, M> remoteItemCreator) {
        mAdapter = dbAdapter;
        mLocalCreator = localItemCreator;
        mRemoteCreator = remoteItemCreator;
    }

    public List<B> getUpdateModels() {
        // Only rows with status 1 are read. A row that isUploaded turns away keeps its status, so
        // it is picked again on every later upload.
        List<M> items = mAdapter.getItemListWithExternalReferences("status = 1");
        List<B> result = new ArrayList<>(items.size());
        for (M item : items) {
            if (isUploaded(item)) {
                // A server id of -1 means the row is not on the server yet, so the local creator
                // is used; any other id takes the remote creator.
                result.add(item.getIdOnServer() == -1L
                        ? mLocalCreator.createItem(item) : mRemoteCreator.createItem(item));
            }
        }
        return result;
    }

    /**
     * Whether a changed row goes up; every row does unless a table says otherwise.
     */
    protected boolean isUploaded(M item) {
        return true;
    }
}
