package com.server.auditor.ssh.client.utils.connection;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The selected rows of a list, by adapter position. Without multiple selection, selecting a row
 * drops the one selected before.
 */
public class SelectionTracker {

    private final TreeSet<Integer> selected = new TreeSet<>();
    private boolean multiSelect;
    private RecyclerView.Adapter<?> adapter;

    /** The adapter whose rows are redrawn when the selection changes. */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    /**
     * Switching multiple selection off keeps rows already selected; only the next new selection
     * clears them.
     */
    public void setSelectionEnabled(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void toggleSelection(int position) {
        // remove returns true for a selected row, so a second tap deselects it without touching
        // the others.
        if (!selected.remove(position)) {
            if (!multiSelect) {
                selected.clear();
            }
            selected.add(position);
        }
        refreshSelection();
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** In ascending order. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selected);
    }

    /** The adapter's id of the first selected row; RecyclerView.NO_ID with none. */
    public long getSelectedItemId() {
        // TreeSet.first() is the lowest selected position, e.g. 2 when rows 2 and 5 are selected.
        return selected.isEmpty() || adapter == null ? RecyclerView.NO_ID : adapter.getItemId(selected.first());
    }

    public void clearSelection() {
        selected.clear();
        refreshSelection();
    }

    /**
     * Redraws every row, not just the changed ones.
     */
    public void refreshSelection() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
