/*
 * Feeds a RecyclerView of connection history from entries that each hold either a header string or
 * a used host, plus an optional trailing loading row. Each entry decides its own view type,
 * onCreateViewHolder picks a header, loading or host holder from that type, and onBindViewHolder
 * binds the entry with its selection state. The list is held by reference, so callers change it in
 * place and then notify the adapter. loadingMore adds one extra position past the end that has no
 * entry behind it.
 */
package com.server.auditor.ssh.client.history;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.holders.ItemViewHolder;
import com.server.auditor.ssh.client.utils.ConnectionUtils;
import com.server.auditor.ssh.client.utils.DateTimeUtils;

import java.net.URI;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends BaseRecyclerAdapter<BaseViewHolder<HistoryAdapter.HistoryEntry>> {

    /**
     * Negative codes mark rows that are not hosts; TYPE_ITEM is the only positive one, and
     * getItemId branches on these values.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_LOADING = -2;
    private static final int TYPE_ITEM = 1;

    private final List<HistoryEntry> items;
    private GroupItemListener listener;

    private long updateTime;
    private boolean loadingMore;

    public HistoryAdapter(List<HistoryEntry> items, GroupItemListener listener) {
        this.items = items;
        this.listener = listener;
        // Enables stable ids, which rely on getItemId(int) returning a unique id per row.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<HistoryEntry> holder, int position) {
        // Positions past the list belong to the loading row, which gets a null entry;
        // LoadingViewHolder ignores the entry anyway.
        if (position < items.size()) {
            HistoryEntry entry = items.get(position);
            holder.bind(entry, isSelected(position));
        } else {
            holder.bind(null, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With loadingMore set and three entries, position 3 equals size and is the loading row;
        // this test must come before items.get, which would throw at that position.
        if (position == items.size()) {
            return TYPE_LOADING;
        } else {
            HistoryEntry entry = items.get(position);
            return entry.getViewType();
        }
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public BaseViewHolder<HistoryEntry> onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.header, parent, false));
        } else if (viewType == TYPE_LOADING) {
            return new LoadingViewHolder(inflater.inflate(R.layout.layout_loading_item, parent, false));
        } else {
            return new HistoryItemViewHolder(inflater.inflate(R.layout.history_item, parent, false), listener);
        }
    }

    public void setUpdateTime(long time) {
        updateTime = time;
    }

    @Override
    public long getItemId(int position) {
        int type = getItemViewType(position);
        if (type == TYPE_ITEM) {
            // Prefers the host's remote id and falls back to its local id when the remote one is
            // null.
            if (items.get(position).host.getRemoteId() != null) {
                return items.get(position).host.getRemoteId();
            } else {
                return items.get(position).host.getId();
            }
        } else if (type == TYPE_LOADING) {
            // The loading row always gets Long.MAX_VALUE, so it keeps one id wherever it sits.
            return Long.MAX_VALUE;
        } else {
            // Header rows are keyed by the hash of their text.
            return items.get(position).header.hashCode();
        }
    }

    @Override
    public int getItemCount() {
        // Example: 20 entries with loadingMore set give 21 rows.
        return items.size() + (loadingMore ? 1 : 0);
    }

    /**
     * Only flips the flag and notifies nothing, so the extra row appears or goes away once the
     * caller notifies the adapter.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * One row's data: built with a host it is an item row, built with a string it is a header row,
     * or a loading row when that string is null or empty.
     */
    static class HistoryEntry {
        String header;
        UsedHost host;

        HistoryEntry(String header) {
            this.header = header;
        }

        HistoryEntry(UsedHost host) {
            this.host = host;
        }

        public int getViewType() {
            if (host != null) {
                return TYPE_ITEM;
            }
            return TextUtils.isEmpty(header) ? TYPE_LOADING : TYPE_HEADER;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HistoryEntry that = (HistoryEntry) o;

            // Equality and hash both cover host and header, so the two stay consistent for set and
            // list lookups.
            if (host != null ? !host.equals(that.host) : that.host != null) return false;
            return header != null ? header.equals(that.header) : that.header == null;

        }

        @Override
        public int hashCode() {
            int result = host != null ? host.hashCode() : 0;
            result = 31 * result + (header != null ? header.hashCode() : 0);
            return result;
        }
    }

    private static class HistoryItemViewHolder extends ItemViewHolder<HistoryEntry> {

        TextView dateView;
        TextView timeView;

        HistoryItemViewHolder(View itemView, GroupItemListener listener) {
            super(itemView, listener);
            dateView = (TextView) itemView.findViewById(R.id.text_date);
            timeView = (TextView) itemView.findViewById(R.id.text_time);
    }

        @Override
        protected void bindContent(HistoryEntry entry, boolean selected) {
            UsedHost host = entry.host;

            URI uri = host.getUri();
            // A host with neither a URI nor an alias shows an empty title.
            String hostUri = uri != null ? ConnectionUtils.formatUriHost(uri) : "";

            if (TextUtils.isEmpty(host.getAlias())) {
                getHeaderText().setText(hostUri);
            } else {
                getHeaderText().setText(host.getAlias());
            }

            // Local sessions get the fixed local icon; remote ones get an icon chosen by the
            // host's OS model type.
            if (host.getType() != ConnectionType.local) {
                getIconImage().setImageDrawable(OsIconFactory.forOsModelType(host.getOsModelType())
                        .getDrawable(getIconImage().getContext()));
            } else {
                getIconImage().setImageDrawable(OsIconFactory.LOCAL
                        .getDrawable(getIconImage().getContext()));
            }

            // Date and time are both formatted from this one parsed instant, using the device's
            // date format and time formatting.
            Date localDate = DateTimeUtils.parseUtcDateOrNow(host.getCreatedAt());
            String date = DateFormat.getDateFormat(getIconImage().getContext()).format(localDate);
            String time = DateUtils.formatDateTime(getIconImage().getContext(), localDate.getTime(),
                    DateUtils.FORMAT_SHOW_TIME);

            dateView.setText(date);
            timeView.setText(time);
            // Item rows hide the progress view and show the date line.
            getProgressView().setVisibility(View.GONE);
            dateView.setVisibility(View.VISIBLE);
        }
    }

    static class HeaderViewHolder extends com.server.auditor.ssh.client.holders.HeaderViewHolder<HistoryEntry>{

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(HistoryEntry entry, boolean selected) {
            // Shows only the header text; the selection flag is ignored.
            getHeaderText().setText(entry.header);
        }
    }

    /**
     * Not static, because bind reads the adapter's loadingMore flag each time the row is bound.
     */
    private class LoadingViewHolder extends BaseViewHolder<HistoryEntry> {

        View progressBar;

        LoadingViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }

        @Override
        public void bind(HistoryEntry item, boolean selected) {
            if (isLoadingMore()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
