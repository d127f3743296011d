/*
 * Applies server sync data for tags. deleteItems removes rows by server id, and mergeDefaultTime
 * builds a model from the label, update time and server id. That model is written by local id when
 * one is given, and by server id otherwise. First-time merges take the same path.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;

public class BulkMergeTags extends BulkDataMergeService<TagFullData>{

    private TagDBAdapter mTagDBAdapter;

    public BulkMergeTags() {
        mTagDBAdapter = AdapterRegistry.getInstance().getTagDBAdapter();
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.tags) {
            mTagDBAdapter.removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(TagFullData tagFullData) {
        if (tagFullData == null) {
            return;
        }

        TagDBModel model = new TagDBModel(
                tagFullData.getLabel(),
                tagFullData.getUpdatedAt(),
                tagFullData.getId(),
                0
        );

        // Unlike snippets, where a missing shared flag leaves the model untouched, here null is
        // written as false.
        model.setShared(tagFullData.getShared() != null && tagFullData.getShared());

        DbAdapterAbstract daa = AdapterRegistry.getInstance().getTagDBAdapter();

        // With a local id, the model also gets that id, so the edited row keeps its key.
        if (tagFullData.getLocalId() == null) {
            daa.editByRemoteId(tagFullData.getId(), model);
        } else {
            model.setIdInDatabase(tagFullData.getLocalId());
            daa.editByLocalId(tagFullData.getLocalId(), model);
        }
    }

    @Override
    public void mergeFirstTime(TagFullData tagFullData) {
        mergeDefaultTime(tagFullData);
    }
}
