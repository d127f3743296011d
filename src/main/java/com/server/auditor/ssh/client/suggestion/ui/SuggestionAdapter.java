/*
 * RecyclerView adapter that renders the current contents of a SuggestionsFilter as hint rows,
 * section headers and host-style rows. Each position is classified by asking the item isHint and
 * then isHeader; the view type picks the layout and holder, and binding passes the filter's
 * current search terms and detailed flag. Stable ids are on, so getItemId derives ids from item
 * content. Clicks on host and hint rows go to the SuggestionListener with the item at the holder's
 * current position, and host rows show a progress indicator while a terminal connection for the
 * same host has no connected session.
 */
package com.server.auditor.ssh.client.suggestion.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.hostsuggest.SuggestionsFilter;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItem;
import com.server.auditor.ssh.client.icons.OsIcon;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.store.ConnectionHolder;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {

    /**
     * View type ids; any item that is neither a hint nor a header uses the host layout.
     */
    private static final int VIEW_TYPE_HOST = 0;
    private static final int VIEW_TYPE_HEADER = -1;
    private static final int VIEW_TYPE_HINT = 2;

    /**
     * Source of items, count, search terms and detailed flag; the adapter keeps no copy, so
     * positions are read live from the filter.
     */
    private final SuggestionsFilter suggestions;
    private SuggestionListener listener;

    public interface SuggestionListener {
        void onItemClick(SuggestionItem item);
        boolean onItemLongClick(SuggestionItem item);
    }

    public SuggestionAdapter(SuggestionsFilter suggestionsFilter, SuggestionListener listener) {
        this.suggestions = suggestionsFilter;
        this.listener = listener;
        // With stable ids RecyclerView relies on getItemId to match rows across updates.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // The hint test comes first, so an item reporting both hint and header is drawn as a hint.
        if (suggestions.getItem(position).isHint()) {
            return VIEW_TYPE_HINT;
        } else {
            return suggestions.getItem(position).isHeader() ? VIEW_TYPE_HEADER
                    : VIEW_TYPE_HOST;
        }
    }

    /**
     * Saved connections use their database id; unsaved connections hash host, alias and
     * type-specific details; other host rows hash their title, hints hash their display text, and
     * headers count down from Long.MAX_VALUE by their title resource id.
     */
    @Override
    public long getItemId(int position) {
        // Kept only for host rows with no connection and an empty title, and differs on every
        // call.
        long id = System.nanoTime();

        int viewType = getItemViewType(position);
        final SuggestionItem item = suggestions.getItem(position);

        if (viewType == VIEW_TYPE_HOST && item.getConnection() != null) {
            if (item.getConnection().getId() != 0) {
                id = item.getConnection().getId();
            } else {
                // Unsaved connections have no id, so derive a stable one from their address and type.
                StringBuilder strb = new StringBuilder();
                Connection connection = item.getConnection();
                strb.append(connection.getHost());
                strb.append(connection.getAlias());
                if (connection.getType() == ConnectionType.local) {
                    strb.append(connection.getLocalProperties().getLocalPath());
                } else if (connection.getType() == ConnectionType.ssh) {
                    strb.append(ConnectionType.ssh.name());
                    strb.append(connection.getSafeSshProperties().getPortOrDefaultValue());
                } else if (connection.getType() == ConnectionType.telnet) {
                    strb.append(ConnectionType.telnet.name());
                    strb.append(connection.getSafeTelnetProperties().getPortOrDefaultValue());
                }
                id = strb.toString().hashCode();
            }
        } else if (viewType == VIEW_TYPE_HOST && !TextUtils.isEmpty(item.getTitle())) {
            id = item.getTitle().hashCode();
        } else if (viewType == VIEW_TYPE_HINT) {
            id = item.getDisplayText().hashCode();
        } else if (viewType == VIEW_TYPE_HEADER) {
            // A header with title resource r gets Long.MAX_VALUE - r, placing headers at the top
            // of the long range, away from int-sized string hashes.
            id = Long.MAX_VALUE - item.getTitleResId();
        }

        return id;
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        // Each bind reads the filter's current terms and detailed flag, so rows rebound after a
        // query change show fresh highlighting.
        holder.bind(suggestions.getItem(position), suggestions.getTerms(), suggestions.isDetailed());
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        SuggestionViewHolder holder;

        if (viewType == VIEW_TYPE_HOST) {
            final View inflated = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.suggestion_item, container, false);

            holder = new HostViewHolder(inflated);

            // The position is read at click time and checked against the filter's count, because
            // the row may have moved or the list shrunk since it was bound.
            holder.itemView.findViewById(R.id.clickable_layout).setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (listener != null &&
                        position != RecyclerView.NO_POSITION &&
                        suggestions.getCount() > position) {

                    listener.onItemClick(suggestions.getItem(position));
                }
            });

            // A long click is consumed only when a listener exists, the position is valid and the
            // listener returns true.
            holder.itemView.findViewById(R.id.clickable_layout).setOnLongClickListener(v -> {
                int position = holder.getAdapterPosition();
                return listener != null &&
                            position != RecyclerView.NO_POSITION &&
                            suggestions.getCount() > position &&
                            listener.onItemLongClick(suggestions.getItem(position));
            });

        } else if (viewType == VIEW_TYPE_HINT) {
            final View inflated = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.suggestion_hint_item, container, false);

            holder = new HintViewHolder(inflated);
            // Hint rows take clicks on the whole item view rather than on a clickable_layout
            // child.
            holder.itemView.setOnClickListener(v -> {
                final int position = holder.getAdapterPosition();
                if (listener != null &&
                       position != RecyclerView.NO_POSITION &&
                       suggestions.getCount() > position) {

                    listener.onItemClick(suggestions.getItem(position));
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                final int position = holder.getAdapterPosition();
                return listener != null &&
                        position != RecyclerView.NO_POSITION &&
                        suggestions.getCount() > position &&
                        listener.onItemLongClick(suggestions.getItem(position));
            });
        } else { // HEADER view type
            // Header rows get no click handlers.
            final View inflated = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.suggestion_header, container, false);

            holder = new TextViewHolder(inflated);
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        return suggestions.getCount();
    }

    /**
     * Base holder; each subclass decides which item fields it reads in bind.
     */
    abstract static class SuggestionViewHolder extends RecyclerView.ViewHolder {

        public SuggestionViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(SuggestionItem item, String[] queryWords, boolean isDetailedView);

    }

    private static class TextViewHolder extends SuggestionViewHolder {

        TextView title;

        public TextViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(android.R.id.text1);
        }

        @Override
        public void bind(SuggestionItem item, String[] queryWords, boolean isDetailedView) {
            // Headers display their string resource id, so getTitle, which throws for HeaderItem,
            // is not called here.
            title.setText(item.getTitleResId());
        }
    }

    private static class HintViewHolder extends TextViewHolder {

        HintViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(SuggestionItem item, String[] queryWords, boolean isDetailedView) {
            // Shares the header's single text view but shows the highlighted subtitle instead of a
            // resource string.
            title.setText(item.getSubtitle(queryWords));
        }
    }

    private static class HostViewHolder extends SuggestionViewHolder {

        TextView headerView;
        TextView footerView;
        ImageView iconView;
        View progressView;

        HostViewHolder(View itemView) {
            super(itemView);

            progressView = itemView.findViewById(R.id.progress_view);
            iconView = (ImageView) itemView.findViewById(R.id.icon_image);
            headerView = (TextView) itemView.findViewById(R.id.header_text);
            footerView = (TextView) itemView.findViewById(R.id.footer_text);
        }

        @Override
        public void bind(SuggestionItem item, String[] queryWords, boolean isDetailedView) {
            OsIcon icon;
            CharSequence detail;

            // Colour and enabled state are reset on each bind because holders are recycled and an
            // earlier bind may have disabled the row.
            headerView.setTextColor(ThemeUtils.resolveThemeAttribute(headerView.getContext(),
                    R.attr.clickableLayoutTitleColor));
            itemView.setEnabled(true);

            // The discovery-start row is greyed out and disabled while its display text is the
            // discovering message.
            if ("Start Bonjour (DNS-SD) search".equals(item.getTitle()) &&
                    item.getDisplayText().equals(itemView.getContext()
                            .getString(R.string.discovering_local_hosts))) {
                itemView.setEnabled(false);
                headerView.setTextColor(ContextCompat
                        .getColor(headerView.getContext(), R.color.secondary_text));
            }
            headerView.setText(item.getSubtitle(queryWords));
            icon = item.getIcon();
            detail = item.getDetail(queryWords, isDetailedView);

            // A null icon hides the image view, and an empty detail hides the footer.
            if (icon != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(icon.getDrawable(iconView.getContext()));
            } else {
                iconView.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(detail)) {
                footerView.setVisibility(View.GONE);
            } else {
                footerView.setVisibility(View.VISIBLE);
                footerView.setText(detail);
            }
            // Hidden by default; shown when an active terminal connection for this item's host id
            // has a holder whose session is missing or not connected, and the first such
            // connection ends the loop.
            progressView.setVisibility(View.GONE);
            // Only items whose connection carries a host id are checked against active sessions.
            if (item.getConnection() != null && item.getConnection().getHostId() != null) {
                for (ActiveConnection activeConnection : SessionManager.getInstance()
                        .getActiveTerminalConnection()) {
                    if (!item.getConnection().getHostId().equals(activeConnection.getHostId())) {
                        continue;
                    }
                    ConnectionHolder holder = SessionManager.getInstance()
                            .getTerminalConnectionHolder((int) activeConnection.getId());
                    if (holder != null && (holder.getSession() == null || !holder.getSession().isConnected())) {
                        progressView.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }
    }
}
