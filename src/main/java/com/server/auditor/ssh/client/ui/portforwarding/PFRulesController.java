package com.server.auditor.ssh.client.ui.portforwarding;

import android.content.Context;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.portforwarding.PfListener;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

/**
 * Runs the port forwarding list's actions on the stored rules: starts a rule's session on its
 * host, hands a rule to edit to onRuleSelected, and deletes rules through the sync API adapter.
 */
public abstract class PFRulesController implements PfListener {

    private final Context context;
    private final Listener listener;
    private final PFRulesDBAdapter dbAdapter;

    public PFRulesController(Context context, Listener listener, PFRulesDBAdapter dbAdapter) {
        this.context = context;
        this.listener = listener;
        this.dbAdapter = dbAdapter;
    }

    /**
     * parentId is the local id of the host the rule runs on.
     */
    public abstract void onRuleSelected(long parentId, RuleDBModel model);

    /**
     * An active rule is left running; an inactive one starts its session on its host.
     */
    @Override
    public void connectRule(PFRuleViewItem rule, long id) {
        // An active rule is ignored, and no message is shown.
        if (rule.isActive()) return;
        RuleDBModel model = dbAdapter.getItemByLocalId(id);
        // A missing rule and a rule without a host both end in the host-missing message.
        Host host = model == null || model.getHostId() == null ? null
                : AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(model.getHostId());
        if (host == null) {
            listener.showMessage(context.getString(R.string.pf_rule_host_missing));
            return;
        }
        SessionManager.getInstance().connectPFSession(host, model, id);
        // The list is told to refresh only after a session has been requested.
        listener.onRulesChanged();
    }

    @Override
    public void editRule(int id) {
        RuleDBModel model = dbAdapter.getItemByLocalId(id);
        if (model != null) {
            // A rule without a host is passed with parentId -1.
            onRuleSelected(model.getHostId() != null ? model.getHostId() : -1L, model);
        }
    }

    /**
     * A deleted rule's session is closed first.
     */
    @Override
    public void deleteRules(long[] ids) {
        for (long id : ids) {
            // Ids of -1 and rows that are already gone are skipped.
            if (id == -1L) continue;
            RuleDBModel model = dbAdapter.getItemByLocalId(id);
            if (model == null) continue;
            // The session stops before the rule is deleted through the API adapter.
            SessionManager.getInstance().disconnectPFSession(id);
            AdapterRegistry.getInstance().getPFApiAdapter().deleteItem(model);
        }
        // The refresh and the full sync run once after the loop, even for an empty array.
        listener.onRulesChanged();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    public interface Listener {
        void onRulesChanged();

        void showMessage(String message);
    }
}
