/*
 * Shows history commands as selectable rows with stable ids. Each incoming list is sorted by the
 * saved sort preference, then copied into the adapter's own list. Rows render the first word in
 * bold and show the checkbox only in selection mode, with its state taken from the base adapter's
 * selection. Clicks and long clicks are forwarded by adapter position.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.snippets.PortKnockingFirstIdComparator;
import com.server.auditor.ssh.client.fragments.snippets.PortKnockingFirstTitleComparator;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ItemClickListener;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ItemLongClickListener;
import com.server.auditor.ssh.client.utils.sort.SortHelper;
import com.server.auditor.ssh.client.utils.sort.SortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class HistoryCommandsAdapter extends BaseRecyclerAdapter<CommandViewHolder> {

    private LayoutInflater inflater;
    private List<SnippetItem> items = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private PortKnockingFirstTitleComparator titleComparator = new PortKnockingFirstTitleComparator();
    private PortKnockingFirstIdComparator idComparator = new PortKnockingFirstIdComparator();

    private SortType getSortType() {
        AppPreferences preferences = TermiusStorage.getInstance().getPreferences();
        String sortName = preferences.getString("history_sort_type", SortHelper.DEFAULT_SORT_TYPE.name());
        // The preference stores an enum name; valueOf throws IllegalArgumentException when the
        // stored string names no SortType constant.
        return SortType.valueOf(sortName);
    }

    HistoryCommandsAdapter(ItemClickListener clickListener, ItemLongClickListener longClickListener) {
        itemClickListener = clickListener;
        itemLongClickListener = longClickListener;
        // Stable ids come from SnippetItem ids, which HistoryCommandsLoader makes unique within
        // one list.
        setHasStableIds(true);
    }

    public void setItems(List<SnippetItem> items) {
        // The caller's list is sorted in place. Sort types other than ByDate and ByName keep the
        // incoming order.
        switch (getSortType()) {
            case ByDate: Collections.sort(items, idComparator); break;
            case ByName: Collections.sort(items, titleComparator); break;
        }
        // Copying keeps the adapter's list separate from the caller's list object.
        this.items.clear();
        this.items.addAll(items);
    }

    public SnippetItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public CommandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused.
        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View parentView = inflater.inflate(R.layout.command_history_item, parent, false);
        final CommandViewHolder holder = new CommandViewHolder(parentView);
        holder.title = (TextView) parentView.findViewById(R.id.command_title);
        holder.checkBox = (CheckBox) parentView.findViewById(R.id.command_checkbox);

        parentView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            // A position of -1 means the holder is no longer bound to an item, so the click is
            // ignored.
            if (itemClickListener != null && adapterPosition != -1) {
                itemClickListener.onItemClick(adapterPosition);
            }
        });

        parentView.setOnLongClickListener(view -> {
            int adapterPosition = holder.getAdapterPosition();
            if (itemLongClickListener != null && adapterPosition != -1) {
                // The listener's result decides whether the long press is consumed; without a
                // listener it is not.
                return itemLongClickListener.onItemLongClick(adapterPosition);
            }
            return false;
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(CommandViewHolder holder, int position) {
        SnippetItem snippetItem = items.get(position);
        SpannableString title = new SpannableString(snippetItem.getScript());
        // The span covers the first title.length() characters of the script. HistoryCommandsLoader
        // makes the title the first word, so "ls -la" bolds "ls".
        title.setSpan(new StyleSpan(Typeface.BOLD), 0,
                snippetItem.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.title.setText(title);
        // Checkbox state is set on every bind because recycled holders keep the previous row's
        // state.
        holder.checkBox.setChecked(isSelected(position));

        if(isSelectionMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override public int getItemCount() {
        return items.size();
    }
}
