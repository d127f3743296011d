/*
 * Gives identities the inherited local add, edit and delete handling, with every change going to
 * the identity database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;

public class IdentityApiAdapter extends ApiAdapterAbstract<IdentityDBModel> {

    public IdentityApiAdapter(IdentityDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
