/*
 * Handles snippet host rows with the inherited status-stamping add, edit and delete calls on their
 * database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;

public class SnippetHostApiAdapter extends ApiAdapterAbstract<SnippetHostDBModel> {

    public SnippetHostApiAdapter(SnippetHostDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
