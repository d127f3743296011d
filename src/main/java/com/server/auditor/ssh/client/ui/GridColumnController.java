/*
 * Keeps a RecyclerView in a grid whose column count follows the view's current width. attach
 * registers a layout-change listener. Each layout change posts updateColumns, which rebuilds a
 * GridLayoutManager only when the width differs from the last one handled. It then refreshes the
 * adapter and tells the optional GridListener about the new manager. detach removes the listener
 * and clears the stored view and width, so a later attach starts fresh.
 */
package com.server.auditor.ssh.client.ui;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;

public class GridColumnController {

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private GridListener listener;

    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Width used for the current manager. Starting at 0 means a view still measured at zero width
     * gets no layout manager from this class.
     */
    private int lastWidth = 0;

    private void updateColumns(Activity activity, int columnWidth) {
        if (recyclerView == null) {
            return;
        }

        int width = recyclerView.getWidth();
        if (width == lastWidth) {
            return;
        }

        // prevent 0 columns
        final int spanCount;
        // Integer division floors the count. Width 1080 with columnWidth 300 gives 3 columns;
        // width 200 gives 0, raised to 1.
        spanCount = Math.max(width / columnWidth, 1);

        layoutManager = new GridLayoutManager(activity, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (recyclerView == null
                        || recyclerView.getAdapter() == null
                        || recyclerView.getAdapter().getItemCount() <= position) {
                    // Positions at or past the adapter's item count, or lookups with no view or
                    // adapter, get span size 0.
                    return 0;
                }

                // Negative view types fill the whole row, so they act as full-width rows; all
                // others take one column.
                if((recyclerView.getAdapter().getItemViewType(position) < 0)) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getAdapter().notifyDataSetChanged();
        // Recorded only after the new manager is installed, so the same width is skipped on later
        // layout passes.
        lastWidth = width;

        if (listener != null) {
            listener.onLayoutManagerChanged(layoutManager);
        }
    }

    public void attach(Activity activity, RecyclerView recyclerView) {
        attachWithColumnWidth(activity, recyclerView, activity.getResources().getDimensionPixelSize(R.dimen.host_column_width));
    }

    public void attachWithColumnWidth(final Activity activity, RecyclerView recyclerView,
    final int columnWidth) {
        this.recyclerView = recyclerView;

        layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (this.recyclerView != null) {
                // Posting defers the rebuild until the current layout pass has finished, instead
                // of swapping the layout manager in the middle of it.
                this.recyclerView.post(() -> updateColumns(activity, columnWidth));
            }
        };

        recyclerView.addOnLayoutChangeListener(layoutChangeListener);
    }

    public void setListener(GridListener listener) {
        this.listener = listener;
    }

    /**
     * Null until the first width change has been handled.
     */
    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void detach() {
        if (layoutChangeListener != null && recyclerView != null) {
            recyclerView.removeOnLayoutChangeListener(layoutChangeListener);
        }
        if (layoutChangeListener != null) {
            layoutChangeListener = null;
        }
        if (recyclerView != null) {
            recyclerView = null;
        }
        // Reset so the next attach rebuilds the grid even if the width is the same.
        lastWidth = 0;
    }

    public interface GridListener {
        public void onLayoutManagerChanged(GridLayoutManager layoutManager);
    }

}
