package com.server.auditor.ssh.client.portforwarding;

import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

/**
 * Actions of the port forwarding list on its rules.
 */
public interface PfListener {

    void connectRule(PFRuleViewItem rule, long id);

    void editRule(int id);

    /**
     * Ids of -1 stand for rows that are not rules and are skipped.
     */
    void deleteRules(long[] ids);
}
