/*
 * Gives proxy rows the base adapter's add, edit and delete behavior, written through the proxy
 * database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;

public class ProxyApiAdapter extends ApiAdapterAbstract<ProxyDBModel> {

    public ProxyApiAdapter(ProxyDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
