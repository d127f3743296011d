/*
 * Shows host suggestions in a grid, loads them through a loader and narrows them as the user
 * types. onResume or onSyncFinished starts the loader, and onLoadFinished copies the result into
 * the long-lived SuggestionsFilter. When enabled, a local discovery row is added and network
 * service discovery may start; found services are added to the filter and refiltered against the
 * current query. Clicks go to the SelectionListener, except the discovery row, which reruns
 * loading, and local hosts lacking write storage permission. Such a local host is kept in the
 * activity's HostViewModel until the permission result arrives.
 */
package com.server.auditor.ssh.client.hostsuggest;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.SyncMarker;
import com.server.auditor.ssh.client.ui.GridColumnController;
import com.server.auditor.ssh.client.suggestion.ui.SuggestionAdapter;
import com.server.auditor.ssh.client.discovery.AbstractDiscoveryListener;
import com.server.auditor.ssh.client.discovery.NsdServiceDiscovery;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItem;
import com.server.auditor.ssh.client.suggestion.item.SuggestionItemFactory;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostngroups.GridSpacingDecoration;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.navigation.HostViewModel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.utils.StoragePermissionUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SuggestionsFragment
        extends Fragment
        implements SyncMarker,
        SidePanel,
        LoaderManager.LoaderCallbacks<SuggestionsLoader.Result> {
    /**
     * Receiver of taps on rows; while it is not set, clicks do nothing and long presses are not
     * consumed.
     */
    public interface SelectionListener {
        void onSuggestionSelected(SuggestionItem item);
        void onSuggestionLongSelected(SuggestionItem item);
    }

    private View emptyView;
    private TextView emptyTitle;

    private RecyclerView recyclerView;
    private SuggestionAdapter adapter;
    private SelectionListener listener;
    private SuggestionsFilter filter;
    /**
     * Last query applied by filterByQuery, reapplied whenever a discovered host is added.
     */
    private String query = "";
    /**
     * When true, onResume skips loading and onSyncFinished starts it instead; startLoading clears
     * it.
     */
    private boolean loadPending = false;
    private HostViewModel viewModel;

    private GridColumnController gridController = new GridColumnController();

    private MultiSwipeRefreshLayout swipeRefresh;
    private NsdServiceDiscovery discovery;

    /**
     * Null until setFilterEnabled is called; setupAdapter applies it only when set, so a value set
     * after the view exists takes effect at the next onCreateView.
     */
    private Boolean filterEnabled;

    public SuggestionsFragment() {
        // The filter is created with the fragment, so it and its rows outlive recreation of the
        // view.
        filter = new SuggestionsFilter();
    }

    private void requestStoragePermission() {
        // The result arrives in onRequestPermissionsResult, which runs the item stashed in the
        // view model.
        StoragePermissionUtils
                .requestWriteExternalStoragePermission(this, 10);
    }

    private SuggestionAdapter.SuggestionListener createSuggestionListener() {
        return new SuggestionAdapter.SuggestionListener() {
            @Override
            public boolean onItemLongClick(final SuggestionItem item) {
                // With a listener present the long press is always consumed, but utility rows get
                // no action.
                if (listener != null) {
                    if (item.getColorRes() != R.string.utilities) {
                        listener.onSuggestionLongSelected(item);
                    }
                    return true;
                }

                return false;
            }

            @Override
            public void onItemClick(SuggestionItem item) {
                // handleDiscoveryItem returns false for the discovery row, so that row never
                // reaches the listener.
                if (listener != null && handleDiscoveryItem(item)) {
                    if (item.getConnection() != null) {
                        // Local hosts need write storage permission first; the item is kept in the
                        // activity-scoped view model and replayed from onRequestPermissionsResult.
                        if (item.getConnection().getHostType() == HostType.local) {
                            if (!StoragePermissionUtils.hasWriteExternalStoragePermission(getActivity())) {
                                viewModel.setAction(item);
                                requestStoragePermission();
                            } else {
                                listener.onSuggestionSelected(item);
                            }
                        }
                        else {
                            listener.onSuggestionSelected(item);
                        }
                    }
                    else {
                        listener.onSuggestionSelected(item);
                    }
                }
            }
        };
    }

    private void setupAdapter() {
        adapter = new SuggestionAdapter(filter, createSuggestionListener());
        if (filterEnabled != null) {
            filter.setEnabled(filterEnabled);
        }
    }

    private void initLoader() {
        // LoaderManager reuses an existing loader with this id, redelivering its cached result
        // instead of creating a new loader.
        getLoaderManager().initLoader(33, null, this);
    }

    private void startServiceDiscovery() {
        if (discovery != null) {

            // Marks the discovery row as in progress; the row is found by its fixed marker title,
            // and the loop stops at the first match.
            for (int i = 0; i < filter.getFiltered().size(); i++) {
                SuggestionItem item = filter.getFiltered().get(i);
                if (!item.isHeader() && "Start Bonjour (DNS-SD) search".equals(item.getTitle())) {
                    item.setTitle(getString(R.string.discovering_local_hosts));
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

            // Stops any earlier session before starting a new one with a fresh listener.
            discovery.stopDiscovery();
            discovery.startDiscovery(new AbstractDiscoveryListener() {
                // Runs on the main thread via post: adds the service to both source lists,
                // reapplies the current query so it shows only if it matches, and refreshes the
                // grid.
                private void addDiscoveredHost(NsdServiceInfo serviceInfo) {
                    filter.addSource(SuggestionItemFactory.forDiscovered(serviceInfo, R.string.local_hosts));
                    filter.filter(query);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onDiscoveryStarted(String serviceType) {
                    timber.log.Timber.d("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    timber.log.Timber.d("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);

                    // Discovery callbacks may arrive off the main thread, so view changes are
                    // posted to the view's queue.
                    swipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                            // The fragment may be detached by the time the post runs, and
                            // getString needs an attached activity.
                            if (getActivity() != null) {
                                for (int i = 0; i < filter.getFiltered().size(); i++) {
                                    SuggestionItem item = filter.getFiltered().get(i);
                                    if (!item.isHeader() && "Start Bonjour (DNS-SD) search".equals(item.getTitle())) {
                                        item.setTitle(getString(R.string.discover_local_hosts));
                                        break;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    timber.log.Timber.d("onServiceFound %s", serviceInfo.toString());
                    // Posted through a view so that the filter and adapter are changed on the main
                    // thread.
                    emptyTitle.post(() -> addDiscoveredHost(serviceInfo));
                }

                @Override
                public void onServiceLost(NsdServiceInfo serviceInfo) {
                    timber.log.Timber.d("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    timber.log.Timber.d("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    timber.log.Timber.d("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
                }
            });

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity()).get(HostViewModel.class);
        final View rootView =
                inflater.inflate(R.layout.suggestions_layout, container, false);

        // The adapter must exist before setupRecyclerView attaches it to the list.
        setupAdapter();
        setupSwipeRefresh(rootView);
        setupRecyclerView(rootView);

        gridController.attach(getActivity(), recyclerView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        gridController.detach();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and any running discovery while the fragment is paused.
        swipeRefresh.setRefreshing(false);
        if (discovery != null) {
            discovery.stopDiscovery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Replays the item stashed by the click handler, then clears it so a later result cannot
        // replay it.
        SuggestionItem action = viewModel.getAction();

        if (action != null) {
            listener.onSuggestionSelected(action);
        }
        viewModel.clearAction();
    }

    @Override
    public void onResume() {
        super.onResume();

        emptyTitle.setText(R.string.progressdialog_loading);
        // When a load is pending it waits for onSyncFinished instead.
        if (!isLoadPending()) {
            startLoading();
        }
    }

    @Override
    public void onSyncFinished() {
        if (isLoadPending()) {
            startLoading();
        }
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isItemSelected(int scroll) {
        return false;
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void selectAll() {
    }

    protected void startLoading() {
        // Clearing the flag after starting means a later onSyncFinished does not start the loader
        // again.
        initLoader();
        loadPending = false;
    }

    public boolean isLoadPending() {
        return loadPending;
    }

    private void setupSwipeRefresh(View rootView) {
        swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_list_view);

        swipeRefresh.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefresh.setEnabled(TermiusStorage.getInstance().isLocalDiscoveryEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
        /* Pull-to-refresh stays disabled regardless of the check above */
        swipeRefresh.setEnabled(false);
    }

    public void filterByQuery(String query) {
        // Ignored while hidden; the query is not stored in that case either.
        if (isVisible()) {
            // A non-empty query turns filtering on, and nothing here turns it off again.
            if (!TextUtils.isEmpty(query)) {
                emptyTitle.setText(R.string.empty_text_search);
                filter.setEnabled(true);
            }

            this.query = query;
            filter.filter(query);
            adapter.notifyDataSetChanged();

            // The empty view reflects the rows left after this query.
            if (filter.getFiltered().size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setLoadPending(boolean loadPending) {
        this.loadPending = loadPending;
    }

    private void setupRecyclerView(View parent) {
        recyclerView = (RecyclerView) parent.findViewById(R.id.suggestion_recycler_view);
        recyclerView.setAdapter(adapter);
        int itemPadding = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int rowPadding = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(itemPadding, rowPadding));

        // Only the title of the shared empty layout is used; its hint and image stay hidden.
        parent.findViewById(R.id.grid_empty_hint).setVisibility(View.GONE);
        parent.findViewById(R.id.grid_empty_image).setVisibility(View.GONE);

        emptyView = parent.findViewById(R.id.grid_empty_view);
        emptyTitle = (TextView) parent.findViewById(R.id.grid_empty_title);
    }

    public void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }

    private void updateSuggestions(List<SuggestionItem> suggestions, List<SuggestionItem> recent) {
        // Copies keep the filter independent of the loader's lists, which the loader clears and
        // refills on its next run.
        List<SuggestionItem> suggestionsCopy = new ArrayList<>();
        suggestionsCopy.addAll(suggestions);

        List<SuggestionItem> recentCopy = new ArrayList<>();
        recentCopy.addAll(recent);

        // The discovery row goes at the end of the recent section, before setSources shows that
        // section.
        addDiscoveryItem(recentCopy);

        filter.setSources(suggestionsCopy, recentCopy);

        adapter.notifyDataSetChanged();
    }

    private boolean handleDiscoveryItem(SuggestionItem item) {
        if ("Start Bonjour (DNS-SD) search".equals(item.getTitle())) {
            // While a refresh spinner is showing, a second tap only shows a toast; otherwise it
            // shows the spinner and reruns the loader.
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
                initLoader();
            } else { //-- else ignore user request
                Toast.makeText(getActivity(), R.string.discovering_in_process_toast, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        return true;
    }

    private void addDiscoveryItem(Collection<SuggestionItem> items) {
        // Network service discovery needs API 16 (Jelly Bean); a new discovery object is created
        // on every update where the setting is on.
        if (TermiusStorage.getInstance().isLocalDiscoveryEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            items.add(SuggestionItemFactory.forText(
                    getString(R.string.discover_local_hosts),
                    R.drawable.ic_circled_wifi_tethering,
                    R.string.utilities,
                    "Start Bonjour (DNS-SD) search"));
            discovery = new NsdServiceDiscovery(getActivity());
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public Loader<SuggestionsLoader.Result> onCreateLoader(int i, Bundle bundle) {
        return new SuggestionsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<SuggestionsLoader.Result> result, SuggestionsLoader.Result data) {
        emptyView.setVisibility(View.GONE);
        // Hides an activity-owned progress view when one is present.
        if (getActivity() != null && getActivity().findViewById(R.id.quick_connect_initial_progress_view) != null) {
            getActivity().findViewById(R.id.quick_connect_initial_progress_view).setVisibility(View.GONE);
        }

        // Read before updateSuggestions replaces the rows, so discovery starts only when the
        // filter already held rows before this delivery.
        int count = filter.getCount();

        updateSuggestions(data.getSuggestions(), data.getRecent());

        if (TermiusStorage.getInstance().isLocalDiscoveryEnabled() && count > 0) {
            startServiceDiscovery();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<SuggestionsLoader.Result> result) {

    }
}
