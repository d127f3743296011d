/*
 * Drives vertical drag reordering of shortcut group rows for an ItemTouchHelper. Swiping and
 * long-press dragging are both off, so a drag begins only when startDrag is called from outside.
 * Each step of a drag goes to the move listener as a pair of adapter positions. The lifted row is
 * raised to the drag elevation, and on release the elevation is cleared and the drag-end handler
 * saves the order for the row's final position.
 */
package com.server.auditor.ssh.client.shortcuts;

import android.content.res.Resources;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;

public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final OnItemMoveListener moveListener;
    /**
     * May be null, in which case clearView skips saving.
     */
    private ShortcutsFragment.DragEndHandler dragEndHandler;

    ItemTouchCallback(OnItemMoveListener moveListener, ShortcutsFragment.DragEndHandler dragEndHandler) {
        this.moveListener = moveListener;
        this.dragEndHandler = dragEndHandler;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Elevation is raised only when a drag begins, and clearView lowers it again.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            final View member = viewHolder.itemView;
            final Resources res = member.getResources();
            final float elevation = res.getDimension(R.dimen.drag_elevation);
            ViewCompat.setElevation(member, elevation);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                      RecyclerView.ViewHolder target) {
        final int from = viewHolder.getAdapterPosition();
        final int to = target.getAdapterPosition();

        // Either holder may have no adapter position, for example while a layout update is
        // pending, and the move is refused in that case.
        if (from == RecyclerView.NO_POSITION
                || to == RecyclerView.NO_POSITION) {
            return false;
        }

        // The listener's return value is ignored, so any move with valid positions reports true.
        moveListener.onItemMove(from, to);
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Up and down drag only, with zero swipe directions.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
    }

    @Override
    public void clearView(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ViewCompat.setElevation(viewHolder.itemView, 0.0F);

        // The position is read after the drop, so it is the row's final index, which
        // saveGroupOrder uses to find the moved group.
        int position = viewHolder.getAdapterPosition();
        if(dragEndHandler != null && position != RecyclerView.NO_POSITION) {
            dragEndHandler.saveGroupOrder(position);
        }

    }

}
