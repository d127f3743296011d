/*
 * Renders the fragment's list of RuleItem rows, where each row is either a section header or a
 * rule with a type icon. Rule rows take their title from the label, else the remote alias, else a
 * user/host/port string. Active rules get a theme-coloured icon and a visible close control. The
 * close control reports the row position to RuleListener.onRuleRemoved. The adapter keeps the
 * caller's list instance, so the caller changes it and then notifies.
 */
package com.server.auditor.ssh.client.portforwarding;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.holders.HeaderViewHolder;
import com.server.auditor.ssh.client.holders.ItemViewHolder;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.connection.SelectionTracker;

import app.terminal.session.base.BaseSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortForwardingRulesAdapter extends BaseRecyclerAdapter<BaseViewHolder<PortForwardingRulesAdapter.RuleItem>> {

    /**
     * Keys for the icon maps, matched against the value of PFRuleViewItem.getRuleType().
     */
    public static final String DYNAMIC_RULE = "Dynamic Rule";
    public static final String LOCAL_RULE = "Local Rule";
    public static final String REMOTE_RULE = "Remote Rule";
    /**
     * Static, so shared by every adapter. Active icons depend on the theme; inactive icons do not.
     */
    private static final Map<String, Integer> activeIcons = new HashMap<>();
    private static final Map<String, Integer> inactiveIcons = new HashMap<>();

    static {
        if (TermiusStorage.getInstance().getThemeId() == 0) {
            activeIcons.put(DYNAMIC_RULE, R.drawable.ic_pf_dynamic_active_blue);
            activeIcons.put(LOCAL_RULE, R.drawable.ic_pf_local_active_blue);
            activeIcons.put(REMOTE_RULE, R.drawable.ic_pf_remote_active_blue);
        } else {
            activeIcons.put(DYNAMIC_RULE, R.drawable.ic_pf_dynamic_active_green);
            activeIcons.put(LOCAL_RULE, R.drawable.ic_pf_local_active_green);
            activeIcons.put(REMOTE_RULE, R.drawable.ic_pf_remote_active_green);
        }
        inactiveIcons.put(DYNAMIC_RULE, R.drawable.ic_pf_dynamic_inactive);
        inactiveIcons.put(LOCAL_RULE, R.drawable.ic_pf_local_inactive);
        inactiveIcons.put(REMOTE_RULE, R.drawable.ic_pf_remote_inactive);
    }

    /**
     * Replaced by the constructor argument.
     */
    private List<RuleItem> items = new ArrayList<>();
    private SelectionTracker selection;
    /**
     * Only stored here. The fragment sets it and passes it to path listeners, with 300 as the
     * default.
     */
    private long timeout = 300;
    private RuleListener listener;

    public PortForwardingRulesAdapter(List<RuleItem> items, RuleListener listener) {
        // Refreshing the active icons here lets a theme change after class loading show up in
        // newly built adapters.
        updateIcons();
        this.items = items;
        this.listener = listener;
    }

    private void updateIcons() {
        activeIcons.clear();
        if (TermiusStorage.getInstance().getThemeId() == 0) {
            activeIcons.put(DYNAMIC_RULE, R.drawable.ic_pf_dynamic_active_blue);
            activeIcons.put(LOCAL_RULE, R.drawable.ic_pf_local_active_blue);
            activeIcons.put(REMOTE_RULE, R.drawable.ic_pf_remote_active_blue);
        } else {
            activeIcons.put(DYNAMIC_RULE, R.drawable.ic_pf_dynamic_active_green);
            activeIcons.put(LOCAL_RULE, R.drawable.ic_pf_local_active_green);
            activeIcons.put(REMOTE_RULE, R.drawable.ic_pf_remote_active_green);
        }
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<RuleItem> holder, int position) {
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public BaseViewHolder<RuleItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        // The tracker is created on the first view-holder request rather than at construction.
        if (selection == null) {
            selection = new SelectionTracker();
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.pf_rules_recycler_item, parent, false);
        // Both row layouts are inflated on every call, and the view type picks which one becomes
        // the holder.
        View h = inflater.inflate(R.layout.header, parent, false);

        switch (viewType) {
            case RuleItem.TYPE_ITEM:
                return new RuleViewHolder(view, listener);
            case RuleItem.TYPE_HEADER:
                return new SectionHeaderViewHolder(h);
            // Any unknown view type is drawn as a header.
            default:
                return new SectionHeaderViewHolder(h);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class RuleViewHolder extends ItemViewHolder<RuleItem> {
        View closeButton;

        RuleViewHolder(View itemView, RuleListener listener) {
            super(itemView, listener);
            closeButton = itemView.findViewById(R.id.button_close);
            // Reports the holder's current adapter position, not a rule id, so the fragment reads
            // the rule out of its items list.
            closeButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null) listener.onRuleRemoved(position);
            });
            getProgressView().setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null) listener.onRuleRemoved(position);
            });
        }

        @Override
        protected void bindContent(RuleItem data, boolean selected) {
            PFRuleViewItem item = data.rule;
            closeButton.setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(item.getLabel())) {
                getHeaderText().setText(item.getLabel());
            } else if (!TextUtils.isEmpty(item.getRemoteAlias())) {
                getHeaderText().setText(item.getRemoteAlias());
            } else {
                getHeaderText().setText(ConnectionUtils.formatUserHostPort(item.getHost(), item.getSafeSshProperties().getUser(), item.getSafeSshProperties().getPort()));
            }

            getFooterText().setText(item.getDescription());
            getProgressView().setVisibility(View.GONE);
            getProgressView().setOnClickListener(null);

            Map<String, Integer> map = inactiveIcons;
            List<Integer> pfSessionsIds = SessionManager.getInstance().getPFSessionsIds();

            if (
                    item.isActive()
                            && pfSessionsIds != null
                            && pfSessionsIds.contains((int) item.getId())
            ) {
                BaseSession pfSessionById = SessionManager.getInstance().getPFSessionById(item.getId());
                if (
                        pfSessionById != null
                                && !pfSessionById.isConnected()
                ) {
                    getProgressView().setVisibility(View.VISIBLE);
                }
            }
            if (item.isActive()) {
                map = activeIcons;
                closeButton.setVisibility(View.VISIBLE);
            }
            // A rule type missing from the map leaves the icon unchanged.
            Integer icon = map.get(item.getRuleType());
            if (icon != null)
                getIconImage().setImageResource(icon);
        }
    }

    private static class SectionHeaderViewHolder extends HeaderViewHolder<RuleItem> {
        SectionHeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(RuleItem data, boolean selected) {
            // The selected flag is ignored, and headers show only their title.
            getHeaderText().setText(data.title);
        }
    }

    /**
     * A row is either a rule row or a header. A RuleItem built with a null rule reports itself as
     * a header.
     */
    public static class RuleItem {
        static final int TYPE_ITEM = 1;
        static final int TYPE_HEADER = -1;
        PFRuleViewItem rule;
        String title;

        public RuleItem(PFRuleViewItem rule) {
            this.rule = rule;
        }

        public RuleItem(String title) {
            this.title = title;
        }

        public int getViewType() {
            if (rule != null) {
                return TYPE_ITEM;
            } else {
                return TYPE_HEADER;
            }
        }

        @Override
        public boolean equals(Object o) {

            if (!((o) instanceof RuleItem)) return false;

            RuleItem ruleItem = (RuleItem) o;

            if (o instanceof RuleItem) {
                if (super.equals(o)) {
                    if (getViewType() == ruleItem.getViewType()) {
                        if (rule != null && rule.equals(ruleItem.rule)) {
                            return true;
                        }
                    }
                }
                return false;
            } else {
                return false;
            }

        }
    }

    /**
     * Adds the close-control callback to the group item callbacks; PortForwardingFragment
     * implements it.
     */
    public interface RuleListener extends GroupItemListener {
        void onRuleRemoved(int position);
    }
}
