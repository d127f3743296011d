/*
 * Narrows the generic bulk build for tag-host links by overriding isUploaded. Each changed link is
 * reread by its local id and its host is fetched. The link is held back whenever that host carries
 * a local config id.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;

/**
 * Tag-host links for a bulk upload. Hosts tied to a local config never go to the server, so
 * neither do their links.
 */
public class TagHostBulkApiAdapter extends BulkApiAdapter<TagHostBulk, TagHostDBModel> {

    private final DbAdapterAbstract<TagHostDBModel> mLinkAdapter;
    private final HostsDBAdapter mHostsDBAdapter;

    public TagHostBulkApiAdapter(DbAdapterAbstract<TagHostDBModel> dbAdapter, HostsDBAdapter hostsDBAdapter,
                              BulkItemCreator<TagHostBulk, TagHostDBModel> localItemCreator,
                              BulkItemCreator<TagHostBulk, TagHostDBModel> remoteItemCreator) {
        super(dbAdapter, localItemCreator, remoteItemCreator);
        mLinkAdapter = dbAdapter;
        mHostsDBAdapter = hostsDBAdapter;
    }

    @Override
    protected boolean isUploaded(TagHostDBModel item) {
        TagHostDBModel link = mLinkAdapter.getItemByLocalId(item.getIdInDatabase());
        HostDBModel host = link != null ? mHostsDBAdapter.getItemByLocalId(link.getHostId()) : null;
        // When the link row or its host cannot be found, the item still goes up; e.g. host 8 with
        // local config 1 holds the link back, and host 8 without one lets it through.
        return host == null || host.getLocalConfigId() == null;
    }
}
