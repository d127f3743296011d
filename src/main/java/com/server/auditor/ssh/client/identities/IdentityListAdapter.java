/*
 * Adapts a flat list of IdentityListItem rows to a RecyclerView. Each row's type chooses between a
 * header holder and an item holder, and binding passes the row together with its selection state.
 * The adapter reads the list it was given on every call, so the owner changes that list and then
 * notifies the adapter. Item rows show an identity or an SSH key with an icon, a name and a
 * subtitle, and their taps go to the given GroupItemListener.
 */
package com.server.auditor.ssh.client.identities;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.holders.HeaderViewHolder;
import com.server.auditor.ssh.client.holders.ItemViewHolder;
import com.server.auditor.ssh.client.keymanager.LocalIdentifiable;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.util.List;

/**
 * The keychain rows: section headers, identities and SSH keys. The list is the fragment's own and
 * is not copied.
 */
public class IdentityListAdapter extends BaseRecyclerAdapter<BaseViewHolder<IdentityListAdapter.IdentityListItem>> {

    private final List<IdentityListItem> items;
    private final GroupItemListener listener;

    public IdentityListAdapter(List<IdentityListItem> items, GroupItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers report -1 and all other rows 1, so onCreateViewHolder only tells these two
        // apart.
        return items.get(position).getViewType();
    }

    @Override
    public BaseViewHolder<IdentityListItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == IdentityListItem.TYPE_HEADER) {
            return new HeaderViewHolder<IdentityListItem>(inflater.inflate(R.layout.header, parent, false)) {
                @Override
                public void bind(IdentityListItem item, boolean active) {
                    getHeaderText().setText(item.title);
                }
            };
        }
        // Any type other than the header gets the item holder.
        return new ItemViewHolder<IdentityListItem>(inflater.inflate(R.layout.hosts_recycler_item, parent, false), listener) {
            @Override
            protected void bindContent(IdentityListItem item, boolean active) {
                if (item.identity != null) {
                    getIconImage().setImageResource(R.drawable.ic_identity_circle);
                    // An identity without a title is shown by its username in both lines.
                    getHeaderText().setText(TextUtils.isEmpty(item.identity.getTitle())
                            ? item.identity.getUsername() : item.identity.getTitle());
                    getFooterText().setText(item.identity.getUsername());
                } else {
                    // Any row without an identity is bound as a key row.
                    getIconImage().setImageResource(R.drawable.ic_key_circle);
                    getHeaderText().setText(item.key.getLabel());
                    getFooterText().setText(R.string.ssh_key);
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<IdentityListItem> holder, int position) {
        // Selection state is kept by position in the base adapter, so it must be cleared when rows
        // move.
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A row is a header (title), an identity or a key; exactly one of them is set.
     */
    public static class IdentityListItem {
        static final int TYPE_HEADER = -1;
        static final int TYPE_ITEM = 1;

        final String title;
        final Identity identity;
        final LocalIdentifiable key;

        public IdentityListItem(String title) {
            this(title, null, null);
        }

        public IdentityListItem(Identity identity) {
            this(null, identity, null);
        }

        public IdentityListItem(LocalIdentifiable key) {
            this(null, null, key);
        }

        private IdentityListItem(String title, Identity identity, LocalIdentifiable key) {
            this.title = title;
            this.identity = identity;
            this.key = key;
        }

        int getViewType() {
            // A row is a header exactly when it has a title, whatever identity and key hold.
            return title != null ? TYPE_HEADER : TYPE_ITEM;
        }

        /**
         * The identity or the key of the row, null for a header.
         */
        Object getItem() {
            // Callers use null to skip header rows on taps and long presses.
            return identity != null ? identity : key;
        }
    }
}
