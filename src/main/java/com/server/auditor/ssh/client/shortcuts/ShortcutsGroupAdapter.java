/*
 * Supplies the shortcut group rows to the list. Each row shows four keys styled for the current
 * terminal theme, plus a drag anchor and a delete button. The adapter owns its own copy of the
 * groups, replaced by setGroups and reordered in place by onItemMove, which also gives the moved
 * group a new sort position between its new neighbours. Touching the anchor reports the holder to
 * the drag listener, and clicking delete reports the holder's current adapter position to the
 * delete listener. ShortcutsFragment supplies both listeners and reads the list back through
 * getGroups.
 */
package com.server.auditor.ssh.client.shortcuts;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ShortcutsGroupAdapter extends RecyclerView.Adapter<ShortcutsGroupAdapter.ShortcutGroupViewHolder>
        implements OnItemMoveListener {
    /**
     * setGroups clears this list and then copies into it, so its argument must not be this list
     * itself, or the result would be empty.
     */
    private List<ShortcutGroup> groups = new ArrayList<>();
    private OnDragStartListener dragListener;
    private OnDeleteClickListener deleteListener;

    ShortcutsGroupAdapter(OnDragStartListener dragListener, OnDeleteClickListener deleteListener) {
        this.dragListener = dragListener;
        this.deleteListener = deleteListener;
        // Stable ids come from each group's id, letting the view keep row identity across full
        // data set changes.
        setHasStableIds(true);
    }

    /**
     * Returns the live list rather than a copy. DragEndHandler reads positions from it and sets
     * them on its groups.
     */
    public List<ShortcutGroup> getGroups() {
        return groups;
    }

    public Object getItem(int position) {
        return groups.get(position);
    }

    public void setGroups(List<ShortcutGroup> newGroups) {
        this.groups.clear();
        this.groups.addAll(newGroups);
    }

    @Override
    public long getItemId(int position) {
        return groups.get(position).getId();
    }

    @Override
    public ShortcutGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.shortcuts_group, parent, false);
        ShortcutGroupViewHolder holder = new ShortcutGroupViewHolder(itemView);
        attachListeners(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ShortcutGroupViewHolder holder, int i) {
        ShortcutGroup shortcutGroup = groups.get(i);

        // Binds one key per view, so a group's key array needs at least as many entries as there
        // are views, which is four.
        for (int k = 0; k < holder.keyViews.length; k++) {
            KeyTextView keyView = holder.keyViews[k];

            String keyCode = shortcutGroup.getKeys()[k];
            String key = keyCode;

            keyView.setState(KeyTextView.KeyState.Initial);
            int terminalStyle = TermiusStorage.getInstance().getThemeId();
            // Theme id 0 uses the non-terminal light style, and any other id uses the terminal
            // style setting. applyTerminalStyle then styles the view for that id, and its
            // background is cleared.
            if (terminalStyle == 0) {
                KeyStyler.bindKey("Non Terminal Light", holder.keyViews[k], key, 0, false);
            } else {
                KeyStyler.bindKey("terminal_style_setting", holder.keyViews[k], key, 0, false);
            }
            KeyStyler.applyTerminalStyle(terminalStyle, holder.keyViews[k]);
            holder.keyViews[k].setBackgroundResource(0);

        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    private void attachListeners(final ShortcutGroupViewHolder holder) {
        holder.dragAnchorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press starts a drag. Returning false leaves the touch event
                // unconsumed.
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if(dragListener != null) {
                        dragListener.onStartDrag(holder);
                    }
                }
                return false;
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    // The position is read at click time, so it reflects any moves since binding.
                    // A holder with no position is ignored.
                    final int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        deleteListener.onDeleteClick(position);
                    }
                }
            }
        });
    }

    /**
     * Gives the moved group a sort position that fits its destination, then bubbles it there by
     * adjacent swaps. Moving to index 0 puts it 100 below the current first; moving to the last
     * index puts it 100 above the current last; otherwise it takes the midpoint with the neighbour
     * beyond the target. E.g. with positions 0,100,200,300, moving 0 to 2 gives 200+(300-200)/2 =
     * 250, order 100,200,250,300; moving 3 to 1 gives 0+(100-0)/2 = 50, order 0,50,100,200.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Set item to first position
        if (toPosition == 0) {
            groups.get(fromPosition).setPosition(groups.get(0).getPosition() - 100);
        } else if (toPosition == groups.size() - 1) {
            groups.get(fromPosition).setPosition(groups.get(toPosition).getPosition() + 100);
        } else if (fromPosition < toPosition) {  // Moving down
            // Position between below and above item
            double movedPosition = groups.get(toPosition).getPosition() +
                    (groups.get(toPosition + 1).getPosition() - groups.get(toPosition).getPosition()) / 2;
            groups.get(fromPosition).setPosition(movedPosition);
        } else if (toPosition < fromPosition) { // Moving up
            // Position between below and above item
            double movedPosition = groups.get(toPosition - 1).getPosition() +
                    (groups.get(toPosition).getPosition() - groups.get(toPosition - 1).getPosition()) / 2;
            groups.get(fromPosition).setPosition(movedPosition);
        }
        // Adjacent swaps shift each item between the two indices by one place, which has the same
        // effect as removing the moved group and reinserting it at the target.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(groups, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(groups, i, i - 1);
            }
        }
        this.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    static class ShortcutGroupViewHolder extends RecyclerView.ViewHolder {
        View dragAnchorView;
        View deleteButton;
        KeyTextView[] keyViews;

        ShortcutGroupViewHolder(View itemView) {
            super(itemView);
            this.dragAnchorView = itemView.findViewById(R.id.drag_anchor_view);
            this.deleteButton = itemView.findViewById(R.id.delete_group);
            // Four key views in layout order, matching indexes 0 to 3 of a group's keys.
            keyViews = new KeyTextView[] {
                (KeyTextView) itemView.findViewById(R.id.key1),
                (KeyTextView) itemView.findViewById(R.id.key2),
                (KeyTextView) itemView.findViewById(R.id.key3),
                (KeyTextView) itemView.findViewById(R.id.key4)
            };
        }
    }
}
