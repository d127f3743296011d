package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;

/**
 * Binds the generic sync operations to the tag table.
 */
public class TagApiAdapter extends ApiAdapterAbstract<TagDBModel> {

    /**
     * Adds nothing of its own; it only hands the tag table to the shared code.
     */
    public TagApiAdapter(TagDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
