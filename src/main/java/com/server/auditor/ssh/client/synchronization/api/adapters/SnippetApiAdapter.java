/*
 * Applies the shared add, edit and delete status rules to snippet rows through the snippet
 * database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public class SnippetApiAdapter extends ApiAdapterAbstract<SnippetDBModel> {

    public SnippetApiAdapter(SnippetDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
