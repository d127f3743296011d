/*
 * Applies the base add, edit and delete status handling to rule rows held by the PFRules database
 * adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public class PFApiAdapter extends ApiAdapterAbstract<RuleDBModel> {

    public PFApiAdapter(PFRulesDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
