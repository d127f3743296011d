/*
 * Feeds host rows to a RecyclerView, building each holder as an anonymous ItemViewHolder that
 * fills its header and footer text from the row's host. The selection state comes from the base
 * adapter's isSelected for each position and is handed to bind together with the item.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.holders.ItemViewHolder;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.util.List;

/**
 * Rows of saved hosts, each with its alias (or address) and its address; clicks go to the listener.
 */
public class HostItemsAdapter extends BaseRecyclerAdapter<ItemViewHolder<HostItem>> {
    /**
     * Kept as passed, not copied, so the caller's later edits to this list show here; getItemCount
     * and onBindViewHolder both read it directly.
     */
    private final List<HostItem> items;
    private final GroupItemListener listener;

    public HostItemsAdapter(List<HostItem> items, GroupItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ItemViewHolder<HostItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hosts_recycler_item, parent, false);
        // The listener goes into the holder, so click handling lives in ItemViewHolder rather than
        // in this adapter.
        return new ItemViewHolder<HostItem>(view, listener) {
            @Override
            protected void bindContent(HostItem item, boolean active) {
                Host host = item.getHost();
                String alias = host.getAlias();
                getHeaderText().setText(alias == null || alias.isEmpty() ? host.getHost() : alias);
                getFooterText().setText(host.getHost());
            }
        };
    }

    @Override
    public void onBindViewHolder(ItemViewHolder<HostItem> holder, int position) {
        // The base adapter's selection flag for this position becomes bind's active argument.
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
