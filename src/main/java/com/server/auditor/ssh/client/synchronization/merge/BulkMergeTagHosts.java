/*
 * Applies server sync data for tag-to-host links. deleteItems removes link rows by server id, and
 * mergeDefaultTime resolves the tag and host server ids to local database ids and writes one link
 * row. Tags and hosts must be merged before their links, because a link whose tag or host is not
 * stored locally is skipped without a write. First-time merges take the same path.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;

public class BulkMergeTagHosts extends BulkDataMergeService<TagHostFullData>{

    private TagHostDBAdapter mTagHostDBAdapter;

    public BulkMergeTagHosts() {
        mTagHostDBAdapter = AdapterRegistry.getInstance().getTagHostDBAdapter();
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        for (Long id : deleteSet.tagHosts) {
            mTagHostDBAdapter.removeItemByRemoteId(id);
        }
    }

    @Override
    public void mergeDefaultTime(TagHostFullData tagHostFullData) {
        if (tagHostFullData == null) {
            return;
        }

        int hostId = tagHostFullData.getHostId();
        int tagId = tagHostFullData.getTagId();
        SyncableModel host = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByRemoteId(hostId);
        SyncableModel tag = AdapterRegistry.getInstance().getTagDBAdapter().getItemByRemoteId(tagId);

        // Returning early keeps links from pointing at rows that do not exist locally.
        if (host == null || tag == null){
            return;
        }

        TagHostDBModel dbModel = new TagHostDBModel(
                tag.getIdInDatabase(),
                host.getIdInDatabase(),
                tagHostFullData.getId(),
                tagHostFullData.getUpdatedAt(),
                0
        );
        // A missing shared flag is stored as false: null and false give false, and only true gives
        // true.
        dbModel.setShared(tagHostFullData.getShared() != null && tagHostFullData.getShared());

        DbAdapterAbstract daa = AdapterRegistry.getInstance().getTagHostDBAdapter();

        // A local id, when present, is copied into the model and used as the key; otherwise the
        // row is matched by its server id.
        if (tagHostFullData.getLocalId() == null) {
            daa.editByRemoteId(tagHostFullData.getId(), dbModel);
        } else {
            dbModel.setIdInDatabase(tagHostFullData.getLocalId());
            daa.editByLocalId(tagHostFullData.getLocalId(), dbModel);
        }
    }

    @Override
    public void mergeFirstTime(TagHostFullData tagHostFullData) {
        mergeDefaultTime(tagHostFullData);
    }
}
