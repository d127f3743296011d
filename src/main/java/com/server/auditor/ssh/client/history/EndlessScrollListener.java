/*
 * Requests the next page of a grid list when the user scrolls near its end, passing an offset to
 * the subclass's onLoadMore. Two values decide when a request may fire: a loading flag and the
 * last recorded first-visible position. A new request can start only after the user has scrolled
 * past that recorded position. HistoryFragment clears the flag through disableLoadMore once a new
 * page has loaded.
 */
package com.server.auditor.ssh.client.history;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.app.AdapterRegistry;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private int visibleThreshold = 5;
    private int previousTotal = 0;
    /**
     * Volatile, so a write from any thread is seen by the next onScrolled call.
     */
    private volatile boolean loading = true;
    private GridLayoutManager layoutManager;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void disableLoadMore() {
        this.loading = false;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // Scrolling back above the recorded position moves the mark up to the new position.
        // Reaching the very top sets the loading flag again, so paging waits for the user to
        // scroll down once more.
        if (firstVisibleItem < previousTotal) {
            previousTotal = firstVisibleItem;

            if (firstVisibleItem == 0) {
                this.loading = true;
            }
        }

        if (loading && (firstVisibleItem > previousTotal)) {
            loading = false;
            previousTotal = firstVisibleItem;
        }

        // Example: the first visible item is 20, there are 10 children, the threshold is 5 and
        // there are 35 items. That gives 35 >= 35, so a page is requested.
        if (!loading && (firstVisibleItem + layoutManager.getChildCount() + visibleThreshold) >= totalItemCount) {
            loading = true;
            // The number of cached history items is the offset of the next page
            onLoadMore(AdapterRegistry.getInstance()
                    .getLastConnectionCacheDBAdapter()
                    .getFullItemsList()
                    .size());
            previousTotal = layoutManager.findFirstVisibleItemPosition();
        }
    }

    public abstract boolean onLoadMore(int totalItemsCount);
}
