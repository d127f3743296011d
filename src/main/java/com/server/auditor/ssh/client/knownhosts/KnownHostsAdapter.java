/*
 * Feeds a RecyclerView with known-host entries, each shown through the hosts_recycler_item layout.
 * The adapter keeps the caller's list and listener and binds each HostEntry together with the
 * selection state that the base adapter reports for its position. HostViewHolder writes the host
 * without brackets as the header and the entry's note as the footer, and picks the icon from the
 * current theme id.
 */
package com.server.auditor.ssh.client.knownhosts;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.holders.ItemViewHolder;

import java.util.List;

class KnownHostsAdapter extends BaseRecyclerAdapter<BaseViewHolder<KnownHostsAdapter.HostEntry>> {
    private List<HostEntry> hosts;
    private GroupItemListener listener;
    /**
     * Starts at 300 and is read and written through getDelay and setDelay.
     */
    private long delay = 300;

    KnownHostsAdapter(List<HostEntry> hosts, GroupItemListener listener) {
        this.hosts = hosts;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<HostEntry> holder, int position) {
        // The selection flag comes from the base adapter's isSelected for the same position.
        holder.bind(hosts.get(position), isSelected(position));
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public BaseViewHolder<HostEntry> onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The cast requires the root of hosts_recycler_item to be a LinearLayout, or it throws
        // ClassCastException.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item,
                parent, false);

        return new HostViewHolder(view, listener);
    }

    @Override
    public int getItemCount() {
        return hosts.size();
    }

    void setFilter(String filter) {

    }

    /**
     * Pairs a known host with a note that appears as the row's footer text.
     */
    static class HostEntry {
        KnownHost host;
        String note;

        HostEntry(KnownHost host, String note) {
            this.host = host;
            this.note = note;
        }
    }

    private static class HostViewHolder extends ItemViewHolder<HostEntry> {

        HostViewHolder(View itemView, GroupItemListener listener) {
            super(itemView, listener);
        }

        @Override
        protected void bindContent(HostEntry hostEntry, boolean isSelectionModeEnabled) {
            // The brackets around a host are removed, so "[::1]:22" appears as "::1:22".
            String host = hostEntry.host.getHost().replace("[", "").replace("]", "");
            getHeaderText().setText(host);
            // Theme id 0 uses the plain icon, and any other theme id uses the green variant.
            if (TermiusStorage.getInstance().getThemeId() == 0)
                getIconImage().setImageResource(R.drawable.ic_known_hosts_circle);
            else
                getIconImage().setImageResource(R.drawable.ic_known_hosts_circle_green);

            getFooterText().setText(hostEntry.note);
            getFooterText().setEllipsize(TextUtils.TruncateAt.END);

            // TextUtils.isEmpty treats both null and "" as empty, so the footer is hidden for rows
            // without a note and shown otherwise.
            if (TextUtils.isEmpty(hostEntry.note))
                getFooterText().setVisibility(View.GONE);
            else
                getFooterText().setVisibility(View.VISIBLE);
        }
    }
}
