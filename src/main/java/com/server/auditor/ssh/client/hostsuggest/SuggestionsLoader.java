/*
 * Loads host suggestions off the main thread and caches the result for redelivery.
 * loadInBackground reads all hosts and the non-deleted history, and lets SuggestionsBuilder build
 * the suggestions section and rank the most-used hosts. Those hosts go to HostListBuilder for the
 * recent section. The other overrides keep the cached result consistent across start, stop and
 * reset.
 */
package com.server.auditor.ssh.client.hostsuggest;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.history.HistoryUtils;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItem;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.List;

class SuggestionsLoader extends AsyncTaskLoader<SuggestionsLoader.Result> {
    class Result {
        private final List<SuggestionItem> suggestions;
        private final List<SuggestionItem> recent;

        public Result(List<SuggestionItem> suggestions, List<SuggestionItem> recent) {
            this.suggestions = suggestions;
            this.recent = recent;
        }

        public List<SuggestionItem> getRecent() {
            return recent;
        }

        public List<SuggestionItem> getSuggestions() {
            return suggestions;
        }
    }

    /**
     * Reused across loads and handed out by reference in Result; the next load clears them, so
     * receivers copy them.
     */
    private final List<SuggestionItem> suggestions = new ArrayList<>();
    private final List<SuggestionItem> recent = new ArrayList<>();

    private Result result;

    SuggestionsLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Result data) {
        // A reset loader drops results that arrive late.
        if (isReset()) {
            return;
        }

        // Cached even while stopped, so onStartLoading can deliver it later.
        result = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        // Cancels a running load and drops the cache, so the next start loads again.
        onStopLoading();
        if (result != null) {
            result = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // Delivers any cached result at once, then reloads only when content changed or nothing is
        // cached.
        if (result != null) {
            deliverResult(result);
        }

        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public Result loadInBackground() {
        List<Host> allHosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        List<UsedHost> usedHosts = HistoryUtils.toUsedHosts(AdapterRegistry.getInstance().getHistoryApiAdapter().getItemListWhichNotDeleted());

        SuggestionsBuilder suggestionsBuilder = new SuggestionsBuilder(allHosts, usedHosts);

        suggestions.clear();
        suggestions.addAll(suggestionsBuilder.getItems());

        // The up-to-three most-used hosts become the frequent section of the recent list, which
        // then leaves them out of its recent connections.
        List<Host> hosts = suggestionsBuilder.getHosts();

        HostListBuilder hostListBuilder = new HostListBuilder(allHosts, usedHosts, hosts);
        recent.clear();
        recent.addAll(hostListBuilder.getItems());

        result = new Result(suggestions, recent);
        return result;
    }
}
