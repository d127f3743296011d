/*
 * Limits RecyclerView drag-and-drop to vertical reordering that code starts explicitly, since
 * long-press drag and swiping are both off. Moves with valid positions go to an ItemMoveListener.
 * The dragged row is raised to drag_elevation while it is held and dropped back to zero when it is
 * released.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;

public class DragItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener listener;

    DragItemTouchCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Elevation is raised only when a drag begins. Other state changes leave it as it is, and
        // clearView puts it back to zero.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            View itemView = viewHolder.itemView;
            ViewCompat.setElevation(itemView, itemView.getResources().getDimension(R.dimen.drag_elevation));
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, ItemTouchHelper never starts a drag by itself, so a drag
        // begins only when code calls startDrag.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = 0;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets the shadow after each drag so that a recycled holder does not keep the raised
        // elevation.
        ViewCompat.setElevation(viewHolder.itemView, 0f);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPos = viewHolder.getAdapterPosition();
        int toPos = target.getAdapterPosition();
        // Either position can be NO_POSITION while the adapter is in the middle of an update. The
        // move is then refused, and returning false tells ItemTouchHelper that nothing moved.
        if (fromPos != RecyclerView.NO_POSITION && toPos != RecyclerView.NO_POSITION) {
            return listener.onItemMove(fromPos, toPos);
        }
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }
}
