/*
 * Shows active connections in a RecyclerView, wrapping each connection in a ConnectionItem and
 * building a TerminalItemHolder for each row from one shared layout. The selectable, checkbox and
 * highlight flags are handed to each holder only when it is created, so they must be set before
 * rows are first inflated. Row ids come from the connection id, and stable ids let the list keep
 * rows matched to connections across refreshes. Selection state for binding comes from the base
 * adapter's isSelected.
 */
package com.server.auditor.ssh.client.connections;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.utils.connection.ConnectionInfoFormatter;

import app.settings.AttributeFactory;

import java.util.List;

class ConnectionsAdapter extends BaseRecyclerAdapter<BaseViewHolder<ConnectionsAdapter.ConnectionItem>> {

    /**
     * Adds a per-row disconnect callback, keyed by adapter position, to the group item callbacks.
     */
    interface AdapterListener extends GroupItemListener {

        void onDisconnectItem(int index);
    }

    static class ConnectionItem {

        ActiveConnection connection;

        ConnectionItem(ActiveConnection connection) {
            this.connection = connection;
        }
    }

    /**
     * Static, so every adapter instance shares one value, and each constructor call overwrites it
     * from preferences.
     */
    static String colorScheme;

    private List<ConnectionItem> items;
    private AdapterListener listener;
    private ConnectionInfoFormatter colorSchemeHelper;
    private boolean selectable;

    private long delayMs = 300;
    private boolean showCheckbox = true;
    private boolean highlightSelected = false;

    ConnectionsAdapter(List<ConnectionItem> items, AdapterListener listener) {
        this.items = items;
        this.listener = listener;
        // Uses the default scheme when no color scheme has been saved.
        colorScheme = TermiusStorage.getInstance().getPreferences().getString("color_scheme_settings", AttributeFactory.getDefaultColorScheme());

        // Stable ids depend on getItemId returning the same value for the same connection on every
        // refresh.
        setHasStableIds(true);
    }

    public void setHighlightSelected(boolean highlightSelected) {
        this.highlightSelected = highlightSelected;
    }

    @Override
    public BaseViewHolder<ConnectionItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created lazily on the first holder creation and reused for every later one.
        if (colorSchemeHelper == null) {
            colorSchemeHelper = new ConnectionInfoFormatter();
        }

        LayoutInflater li = LayoutInflater.from(parent.getContext());
        // The flags are read at this point only, so changing them later affects only holders
        // inflated afterwards.
        return new TerminalItemHolder(
                li.inflate(R.layout.terminals_recycler_item, parent, false),
                listener, selectable, showCheckbox, highlightSelected);
    }

    public long getDelay() {
        return delayMs;
    }

    public void setDelay(long delayMs) {
        this.delayMs = delayMs;
    }

    void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public int getItemViewType(int position) {
        // Changing the selectable flag changes the view type, so RecyclerView will not reuse
        // holders built under the other setting.
        return this.selectable ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        ConnectionItem item = items.get(position);
        // A null item, or an item without a connection, falls back to the base adapter's id.
        if (item != null && item.connection != null) {
            return item.connection.getId();
        }

        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<ConnectionItem> holder, int position) {
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }
}
