/*
 * Base loader that caches the last delivered list, so a restart delivers the cached list at once.
 * It reloads in the background only when content changed or nothing is cached yet. Subclasses
 * supply loadInBackground.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

abstract class BaseHistoryLoader extends AsyncTaskLoader<List<SnippetItem>> {
    private List<SnippetItem> cachedData;

    BaseHistoryLoader(Context context) {
        super(context);
    }

    @Override public void deliverResult(List<SnippetItem> data) {
        // Results that arrive after a reset are dropped and not cached.
        if (isReset()) return;
        cachedData = data;
        // The list is cached even while stopped, so the next onStartLoading can deliver it.
        if (isStarted()) super.deliverResult(data);
    }

    @Override protected void onReset() {
        // Cancels any running load before the cache is cleared.
        onStopLoading();
        if (cachedData != null) {
            cachedData = null;
        }
    }

    @Override protected void onStartLoading() {
        if (cachedData != null) {
            deliverResult(cachedData);
        }
        if (takeContentChanged() || cachedData == null) {
            forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }
}
