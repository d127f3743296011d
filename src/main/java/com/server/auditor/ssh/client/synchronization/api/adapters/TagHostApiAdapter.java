package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;

/**
 * Binds the generic sync operations to the tag-host link table.
 */
public class TagHostApiAdapter extends ApiAdapterAbstract<TagHostDBModel> {

    /**
     * Adds nothing of its own; it only hands the link table to the shared code.
     */
    public TagHostApiAdapter(TagHostDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
