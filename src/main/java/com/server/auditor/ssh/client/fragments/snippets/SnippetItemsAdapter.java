/*
 * Binds a flat list of ListItem values, each holding a snippet, a port-knocking item or header
 * text, to RecyclerView rows. The value from getItemType picks the view holder in
 * onCreateViewHolder and the id scheme in getItemId. The selected flag passed to each holder comes
 * from the inherited isSelected. Snippet rows show their title and script, port-knocking rows show
 * their title and a readable knock sequence, and headers show only their text.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.holders.ItemViewHolder;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SnippetItemsAdapter extends BaseRecyclerAdapter<BaseViewHolder<SnippetItemsAdapter.ListItem>> {

    private long selectedItemId;

    /**
     * Each constructor sets exactly one of the three fields, and getItemType reports which one.
     */
    public static class ListItem {
        SnippetItem snippetItem;
        PortKnockingItem portKnockingItem;
        String text;

        public ListItem(SnippetItem snippetItem) {
            this.snippetItem = snippetItem;
        }

        public ListItem(PortKnockingItem portKnockingItem) {
            this.portKnockingItem = portKnockingItem;
        }

        public ListItem(String text) {
            this.text = text;
        }

        /**
         * 0 means snippet, 1 means port knocking, and -1 means header text; the checks run in that
         * order.
         */
        public int getItemType() {
            if (snippetItem != null) {
                return 0;
            } else if (portKnockingItem != null) {
                return 1;
            }
            return -1;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ListItem)) return false;
            ListItem anotherListItem = (ListItem) o;
            boolean isListItemClassesSimilar = super.equals(o);
            boolean isListItemsTypeMatch = getItemType() == anotherListItem.getItemType();
            if (isListItemClassesSimilar && isListItemsTypeMatch) {
                boolean isItemSameByContent = false;
                if (snippetItem != null && snippetItem.equals(anotherListItem.snippetItem)) {
                    isItemSameByContent  = true;
                } else if (portKnockingItem != null && portKnockingItem.equals(anotherListItem.portKnockingItem)) {
                    isItemSameByContent = true;
                }
                return isItemSameByContent;
            } else {
                return false;
            }
        }
    }

    /**
     * Replaced by the list passed to the constructor, whose reference the adapter keeps as its
     * item list.
     */
    private List<ListItem> items = new ArrayList<>();

    private GroupItemListener clickListener;

    SnippetItemsAdapter(List<ListItem> items, GroupItemListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
        // Stable ids come from getItemId: snippet ids, port-knocking ids and header text hash codes
        // are each mapped into their own residue class modulo 3, so they do not collide.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<ListItem> viewHolder, int position) {
        final ListItem item = items.get(position);
        final boolean selected = isSelected(position);
        viewHolder.bind(item, selected);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    public long getSelectedItemId() {
        return selectedItemId;
    }

    public void setSelectedItemId(long selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    @Override
    public BaseViewHolder<ListItem> onCreateViewHolder(ViewGroup parent, int type) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout listItemLayout = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        View headerView = inflater.inflate(R.layout.header, parent, false);

        switch (type) {
            case -1:
                return new HeaderViewHolder(headerView);
            case 1:
                return new PortKnockingViewHolder(listItemLayout, clickListener);
            case 0:
                return new SnippetViewHolder(listItemLayout, clickListener);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Worked values: snippet id 7 gives 21, port-knocking id 7 gives 22, and header text whose
        // hashCode is 4 gives 14.
        int itemType = getItemViewType(position);
        if (itemType == -1) {
            return (long) items.get(position).text.hashCode() * 3 + 2;
        } else if (itemType == 0) {
            return (long) items.get(position).snippetItem.getId() * 3;
        } else {
            return (long) items.get(position).portKnockingItem.getId() * 3 + 1;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class SnippetViewHolder extends ItemViewHolder<ListItem> {

        SnippetViewHolder(View itemView, GroupItemListener listener) {
            super(itemView, listener);
        }

        @Override
        protected void bindContent(ListItem item, boolean isSelected) {
            getHeaderText().setText(item.snippetItem.getTitle());
            getFooterText().setText(item.snippetItem.getScript());

            // The footer is hidden when the script text equals the title, so the same line is not
            // shown twice.
            if (item.snippetItem.getScript().equals(item.snippetItem.getTitle())) {
                getFooterText().setVisibility(View.GONE);
            } else {
                getFooterText().setVisibility(View.VISIBLE);
            }

            // Theme id 0 gets the plain icon; any other theme gets the green one.
            if (TermiusStorage.getInstance().getThemeId() == 0) {
                getIconImage().setImageResource(R.drawable.ic_snippet_circle);
            } else {
                getIconImage().setImageResource(R.drawable.ic_snippet_circle_green);
            }
        }
    }

    private static class PortKnockingViewHolder extends ItemViewHolder<ListItem> {

        PortKnockingViewHolder(View itemView, GroupItemListener listener) {
            super(itemView, listener);
        }

        @Override
        protected void bindContent(ListItem item, boolean isSelected) {
            getHeaderText().setText(item.portKnockingItem.getTitle());
            getFooterText().setText(formatKnockSequence(item.portKnockingItem.getScript()));

            if (TermiusStorage.getInstance().getThemeId() == 0) {
                getIconImage().setImageResource(R.drawable.ic_port_knocking_circle);
            } else {
                getIconImage().setImageResource(R.drawable.ic_port_knocking_circle_green);
            }
        }

        /**
         * Splits the script on commas into port:protocol entries, so "7000:TCP,500:P,8000:UDP"
         * becomes "tcp: 7000, pause: 500ms, udp: 8000". Empty entries are skipped. An entry whose
         * protocol is not TCP, UDP or P makes the whole result empty.
         */
        private CharSequence formatKnockSequence(String script) {
            StringBuilder knockSequenceHumanReadable = new StringBuilder();

            String[] knocks = script.split(",");
            for (String knock : knocks) {
                if (knock.isEmpty()) continue;
                String[] port = knock.split(":");

                if (port.length > 0) {
                    if (knockSequenceHumanReadable.length() > 0) {
                        knockSequenceHumanReadable.append(", ");
                    }
                    // Integer.parseInt throws NumberFormatException when the part before the colon
                    // is not a whole number.
                    int portNum = Integer.parseInt(port[0].trim());
                    if (port.length == 2) {
                        String protocol = port[1].trim();
                        if (protocol.equalsIgnoreCase("TCP")) {
                            knockSequenceHumanReadable.append("tcp: ").append(portNum);
                        } else if (protocol.equalsIgnoreCase("UDP")) {
                            knockSequenceHumanReadable.append("udp: ").append(portNum);
                        } else if (protocol.equalsIgnoreCase("P")) {
                            knockSequenceHumanReadable.append("pause: ").append(portNum).append("ms");
                        } else {
                            return "";
                        }
                    }
                }
            }
            return knockSequenceHumanReadable;
        }
    }

    private static class HeaderViewHolder extends com.server.auditor.ssh.client.holders.HeaderViewHolder<ListItem> {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(ListItem item, boolean isSelected) {
            // Headers ignore the selection flag.
            getHeaderText().setText(item.text);
        }
    }
}
