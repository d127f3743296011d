package com.server.auditor.ssh.client.sftp.adapters;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter that keeps a set of selected positions. Toggling does not notify: callers
 * animate the row themselves or refresh the list once they are done.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Keyed by adapter position. Inserting or removing rows leaves the selection on the old
     * positions until it is cleared.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    private long animationDuration;

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    public void toggleSelection(int position) {
        if (isSelected(position)) {
            // Deleting instead of storing false keeps size() equal to the number of selected rows.
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
    }

    public void select(int position) {
        selectedItems.put(position, true);
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public boolean isSelectionMode() {
        return getSelectedCount() > 0;
    }

    /** Selected positions in ascending order. */
    public List<Integer> getSelectedPositions() {
        // SparseBooleanArray keeps its keys sorted, which gives the ascending order.
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    /** Once a duration is set, holders animate their check marks when a row is toggled. */
    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /** The check mark animation's duration; 0 until one is set. */
    public long shouldAnimate() {
        return animationDuration;
    }
}
