/*
 * Handles known host records with the base adapter's status marking, storing them through the
 * known hosts database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

public class KnownHostsApiAdapter extends ApiAdapterAbstract<KnownHostsDBModel> {

    public KnownHostsApiAdapter(KnownHostsDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
