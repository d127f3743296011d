/*
 * Shows the connection history as a grid grouped under relative-date headers, with multi-select,
 * paging and pull-to-refresh sync. A loader reads the stored hosts. onLoadFinished rebuilds the
 * flat entry list that the adapter renders, inserting a header whenever the formatted date
 * changes. Sync starts only when the user is logged in and the online check passes: startSync
 * posts SyncStartedEvent to start the spinner. A HistoryUpdatedEvent then sets hasMore, reloads
 * the loader and posts SyncFinishedEvent, which this fragment receives to stop the spinner. Scroll
 * paging is re-armed only while hasMore is true. Event-bus registration and the scroll listener
 * both live from onStart to onStop.
 */
package com.server.auditor.ssh.client.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.GridSpacingDecoration;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.ui.EmptyHintPresenter;
import com.server.auditor.ssh.client.ui.GridColumnController;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.server.auditor.ssh.client.utils.DateTimeUtils;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.SnackbarUtils;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;

import org.greenrobot.eventbus.Subscribe;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment
        implements CountProvider, ActionMode.Callback, GroupItemListener,
                   LoaderManager.LoaderCallbacks<List<UsedHost>> {

    /**
     * Tracks whether contextual action mode is running and holds its ActionMode.
     */
    private ActionModeController selectionHelper = new ActionModeController();
    /**
     * Supplies the grid layout manager. Its listener attaches the endless scroll listener each
     * time it reports a layout manager.
     */
    private GridColumnController stateHelper = new GridColumnController();
    /**
     * Holds the flag from the last HistoryUpdatedEvent. It gates both onLoadMore requests and the
     * re-arming in disableLoadMore.
     */
    private boolean hasMore = false;

    /**
     * Maps the selected adapter positions to host ids. It skips positions past the end of the list
     * and entries without a host, such as date headers.
     */
    public void deleteSelectedHosts() {
        List<Integer> selected = adapter.getSelectedPositions();
        List<Long> selectedIds = new ArrayList<>();

        if (selected != null) {
            int hostsSize = hosts.size();
            for (int index : selected) {
                if (index < hostsSize) {
                    UsedHost host = hosts.get(index).host;
                    if (host != null) {
                        selectedIds.add(host.getId());
                    }
                }
            }
        }
        long[] ids = new long[selectedIds.size()];
        for (int i = 0; i < selectedIds.size(); i++) {
            ids[i] = selectedIds.get(i);
        }
        final long[] finalIds = ids;

        // Deletes locally when the user is signed out or the online check reports true. A
        // signed-in user whose check reports false only sees the snackbar.
        AsyncOnlineCheckerKt.asyncOnlineChecker(includeOffline -> {

            boolean offlineMode = !TermiusStorage.getInstance().isLoggedIn() || includeOffline;
            if (offlineMode) {
                actions.onIdsSelected(finalIds);
                // After the removal, the stored history count is recomputed from the rows not
                // flagged as deleted.
                TermiusStorage.getInstance().setHistoryCount(
                        AdapterRegistry.getInstance()
                                .getHistoryApiAdapter()
                                .getItemListWhichNotDeleted()
                                .size());
            } else {
                showSyncSnackbar();
            }
            return null;
        });
    }

    @Subscribe
    public void startRefreshing(SyncStartedEvent event) {
        // Copied to a local so the null check and the call use the same reference. The field stays
        // null until onCreateView has run.
        SwipeRefreshLayout refreshLayout = this.refreshLayout;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Subscribe
    public void stopRefreshing(SyncFinishedEvent event) {
        SwipeRefreshLayout refreshLayout = this.refreshLayout;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    public static class SyncStartedEvent {}
    
    public static class SyncFinishedEvent {}

    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private List<HistoryAdapter.HistoryEntry> hosts = new ArrayList<>();
    private HistoryActions actions;
    private MultiSwipeRefreshLayout refreshLayout;
    private EmptyHintPresenter emptyViewHelper = new EmptyHintPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Every change in login state reloads the history. It also re-decides whether sync and
        // pull-to-refresh are enabled.
        TermiusStorage.getInstance().getLoginState().observe(
            this,
            isEmpty -> {
                reloadHistory();
            });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating, so only the history items remain.
        menu.clear();
        inflater.inflate(R.menu.history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_all_connections) {
            showClearAllDialog();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root =
                inflater.inflate(
                        R.layout.grid_view_layout, container, false);

        // Inflates the recycler layout into the content frame. The empty-hint layout goes into its
        // empty container only when both exist.
        ViewGroup emptyViewContainer =
                (ViewGroup)
                        inflater.inflate(
                                        R.layout.history_swipable_recycler_fragment,
                                        (FrameLayout) root.findViewById(R.id.content_frame))
                                .findViewById(R.id.empty_view_container);
        if (getEmptyLayoutId() != 0 && emptyViewContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutId(), emptyViewContainer);
            emptyViewHelper.bindViews(emptyView);
            emptyViewHelper.setEmptyHintTextRes(R.string.empty_hint_history);
        }

        // Must run before the grid controller is attached below, because attach uses the
        // recyclerView that setupViews assigns.
        setupViews(root);

        refreshLayout = (MultiSwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(
                R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        refreshLayout.setSwipeableChildren(R.id.recycler_view);
        refreshLayout.setOnRefreshListener(createRefreshListener());
        // Each layout manager the grid controller reports gets the endless scroll listener
        // attached.
        stateHelper.setListener(gridLayoutManager -> attachScrollListener());
        stateHelper.attach(getActivity(), recyclerView);

        return root;
    }

    public int getContextualMenuRes() {
        return R.menu.history_contextual_menu;
    }

    @Override
    public int getCount() {
        // Returns a string resource id for the title, not a count.
        return R.string.history_title;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selected = adapter.getSelectedPositions();
        // The title shows how many items are selected. The individual-item menu group is visible
        // only when exactly one item is selected.
        mode.setTitle(getString(R.string.d_selected, selected.size()));

        menu.setGroupVisible(R.id.menu_group_individual, selected.size() == 1);
        ThemeUtils.setMenuIconsColorForTheme(menu, true);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        AnalyticsTracker.getInstance().trackSelectionModeStarted(AvoAnalytics.AppSection.HISTORY);
        return selectionHelper.onMenuCreated(mode, menu, getContextualMenuRes());
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List<Integer> selected = adapter.getSelectedPositions();
        // With nothing selected, the list scrolls to the top and the action is reported as not
        // handled.
        if (selected.size() == 0) {
            recyclerView.scrollToPosition(0);
            return false;
        }

        // Single-item actions use the first selected position. A date header there yields a null
        // host, so connect and add-to-host do nothing.
        final UsedHost host = hosts.get(selected.get(0)).host;
        switch (item.getItemId()) {
            case R.id.connect:
                if (host != null) {
                    actions.openTerminal(host);
                }
                break;
            case R.id.add_to_host:
                if (host != null) {
                    actions.connect(host);
                }
                break;
            case R.id.delete:
                deleteSelectedHosts();
                break;
            default:
                return false;
        }
        // Every handled action ends action mode, which clears the selection in
        // onDestroyActionMode.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectionHelper.stop();
        // Clears the selection and redraws only when something is still selected.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        stateHelper.detach();
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Clear-all is visible only when the entry list is non-empty; date headers count toward
        // that.
        if(menu.findItem(R.id.clear_all_connections) != null) {
            menu.findItem(R.id.clear_all_connections)
                    .setVisible(hosts.size() > 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume. When the user is signed in and the online check passes, this
        // also starts a sync.
        reloadHistory();
    }

    private int getEmptyLayoutId() {
        return R.layout.history_empty_layout;
    }

    private void setupViews(View container) {
        recyclerView = (RecyclerView) container.findViewById(R.id.recycler_view);
        int horizontalSpacing =
                getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(horizontalSpacing, verticalSpacing));
        // The activity's floating button and floating menu are hidden without animation, and the
        // menu's buttons are removed. Either one may be absent.
        FloatingActionButton fab =
                (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
        FloatingActionMenu fam = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fam != null) {
            fam.removeAllMenuButtons();
            fam.hideMenuButton(false);
        }
        // The hosts list passed here is later cleared and refilled in place, and each change is
        // followed by notifyDataSetChanged.
        adapter = new HistoryAdapter(hosts, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public void setActions(HistoryActions actions) {
        this.actions = actions;
    }

    @Override
    public void onItemClick(int position, PathSelectionListener holdersFactory) {
        // In action mode a tap toggles that item's selection. Deselecting the last item ends the
        // mode; otherwise the title and menu are refreshed.
        if (selectionHelper.isActive()) {
            adapter.setAnimationDuration(300L);
            adapter.toggleSelection(position);
            holdersFactory.onPathChanged(adapter.isSelected(position), adapter.shouldAnimate());
            if (adapter.getSelectedCount() == 0) {
                selectionHelper.getActionMode().finish();
            } else {
                selectionHelper.getActionMode().invalidate();
            }
        } else {
            final HistoryAdapter.HistoryEntry entry = hosts.get(position);
            // View type 0 marks a date header, which has no connection
            if (actions != null && entry.getViewType() != 0) {
                actions.onConnectionSelected(entry.host, entry.host.getId());
            }
        }
    }

    @Override
    public boolean onItemContextClick(
            int position, android.graphics.Point point, PathSelectionListener factory) {
        // A long or context click starts action mode with this item selected. If the mode is
        // already running, it behaves like a tap.
        adapter.setAnimationDuration(300L);
        if (!selectionHelper.isActive()) {
            adapter.toggleSelection(position);
            factory.onPathChanged(adapter.isSelected(position), adapter.shouldAnimate());
            selectionHelper.start((AppCompatActivity) getActivity(), HistoryFragment.this);
        } else {
            onItemClick(position, factory);
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener factory) {
        // A long click passes no touch point.
        return onItemContextClick(position, null, factory);
    }

    @Override
    public Loader<List<UsedHost>> onCreateLoader(int id, Bundle args) {
        return new UsedHostsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<UsedHost>> loader, List<UsedHost> data) {
        // Each load replaces the whole list. The loading footer is removed, and paging is re-armed
        // if more pages remain.
        adapter.setLoadingMore(false);
        disableLoadMore();
        hosts.clear();

        // A header entry is inserted whenever the relative date changes
        String currentSection = null;
        // Example: hosts from today, today and yesterday give header, host, host, header, host.
        // Only a host whose title differs from the one before adds a header, so one header per day
        // needs the data sorted by date.
        for (UsedHost host : data) {
            if (currentSection == null) {
                currentSection = formatSectionTitle(host);
                hosts.add(new HistoryAdapter.HistoryEntry(currentSection));
            } else {
                String newSection = formatSectionTitle(host);
                if (!currentSection.equals(newSection)) {
                    currentSection = newSection;
                    hosts.add(new HistoryAdapter.HistoryEntry(newSection));
                }
            }
            hosts.add(new HistoryAdapter.HistoryEntry(host));
        }

        adapter.notifyDataSetChanged();
        updateEmptyState();
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        // The stored count is the number of hosts loaded; date headers are not counted.
        TermiusStorage.getInstance().setHistoryCount(data.size());
    }

    private String formatSectionTitle(UsedHost host) {
        // The header title is the relative-time text of the host's creation date.
        return DateTimeUtils.formatRelativeTime(
                        DateTimeUtils.parseUtcDateOrNow(host.getCreatedAt()).getTime())
                .toString();
    }

    @Override
    public void onLoaderReset(Loader<List<UsedHost>> loader) {
        hosts.clear();
    }

    public void updateEmptyState() {
        // The empty hint shows only when the list is empty and no refresh is running.
        emptyViewHelper.updateVisibility((hosts == null || hosts.size() == 0) && !refreshLayout.isRefreshing(),
        null);
    }

    private void startSync() {
        // The started event turns the spinner on through startRefreshing.
        EventBusHolder.getEventBus().post(new SyncStartedEvent());
        AdapterRegistry.getInstance().getSyncServiceHelper().startHistorySync(null, null);
    }

    private void reloadHistory() {
        // initLoader reuses loader 0 if it already exists, and forceLoad makes it read again in
        // either case.
        getLoaderManager().initLoader(0, null, this).forceLoad();
        AsyncOnlineCheckerKt.asyncOnlineChecker(b -> {
            // Pull-to-refresh is enabled and a sync started only when the user is signed in and
            // the check reports true. Otherwise swipe-to-refresh is turned off.
            if (TermiusStorage.getInstance().isLoggedIn() && b) {
                refreshLayout.setEnabled(true);
                startSync();
            }
            else {
                refreshLayout.setEnabled(false);
            }
            return null;
        });

    }

    private void disableLoadMore() {
        // Clears the listener's loading flag only when the last update reported more pages;
        // otherwise it stays as it is.
        if (hasMore) {
            if (scrollListener != null) {
                scrollListener.disableLoadMore();
            }
        }
    }

    private SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return () -> startSync();
    }

    private EndlessScrollListener scrollListener;

    private void attachScrollListener() {
        // Created lazily. onStop drops it, so the next attach builds a new one with the current
        // layout manager.
        if (scrollListener == null) {
            scrollListener =
                    new EndlessScrollListener(stateHelper.getLayoutManager()) {

                        @Override
                        public boolean onLoadMore(int totalItemsCount) {
                            // With no more pages, the request is ignored but still reported as
                            // handled.
                            if (!hasMore) {
                                timber.log.Timber.d("not has next", new Object[0]);
                                return true;
                            }
                            timber.log.Timber.d("onLoadMore with offset %d", totalItemsCount);
                            // Starts a sync for the next page at the given offset and shows the
                            // loading footer. The redraw is posted because RecyclerView rejects
                            // adapter notifications made inside a scroll callback.
                            AdapterRegistry.getInstance().getSyncServiceHelper().startHistorySync(null, totalItemsCount);
                            adapter.setLoadingMore(true);
                            recyclerView.post(
                                    () -> {
                                        adapter.notifyDataSetChanged();
                                    });
                            return true;
                        }
                    };
        }
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriptions are live only between onStart and onStop. The reload in onResume picks up
        // anything missed while stopped.
        EventBusHolder.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        // Removes all scroll listeners and clears the field, so the next attach creates a fresh
        // listener.
        recyclerView.clearOnScrollListeners();
        scrollListener = null;

        EventBusHolder.getEventBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onHistoryUpdated(HistoryUpdatedEvent event) {
        ViewGroup recyclerView = this.recyclerView;
        if (recyclerView != null) {
            // Posting to the view's queue runs the reload on the main thread.
            recyclerView.post(
                () -> {
                    // When the fragment is not visible, the event is ignored: hasMore, the reload
                    // and the finished event all wait for the next update.
                    if (isVisible()) {
                        hasMore = event.isUpdated();
                        getLoaderManager().initLoader(0, null, this).forceLoad();
                        EventBusHolder.getEventBus().post(new SyncFinishedEvent());
                    }
                });
        }
    }

    private void showClearAllDialog() {
        AsyncOnlineCheckerKt.asyncOnlineChecker(
                b -> {
                    // A signed-in user whose check reports false gets only the snackbar; in every
                    // other case the confirmation dialog opens.
                    if (TermiusStorage.getInstance().isLoggedIn() && !b) {
                        showSyncSnackbar();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        AlertDialogs dialogs = new AlertDialogs(builder);
                        AlertDialog.OnClickListener listener =
                                (dialog, which) -> {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // When signed out, all rows are removed locally. When
                                        // signed in, a second online check decides: either remove
                                        // them locally and ask the sync helper to delete all
                                        // history, or show the snackbar.
                                        if (!TermiusStorage.getInstance().isLoggedIn()) {
                                            AdapterRegistry.getInstance().getHistoryApiAdapter().deleteAllItems();
                                        }
                                        else {
                                            AsyncOnlineCheckerKt.asyncOnlineChecker(
                                                    includeOffline -> {
                                                        if (includeOffline) {
                                                            AdapterRegistry.getInstance().getHistoryApiAdapter().deleteAllItems();
                                                            AdapterRegistry.getInstance().getSyncServiceHelper().deleteAllHistory();
                                                        } else {
                                                            showSyncSnackbar();
                                                        }
                                                        return null;
                                                    });
                                        }
                                        // Posted straight after the positive choice, without
                                        // waiting for the nested check. With no flag set, the
                                        // event resets hasMore to false.
                                        EventBusHolder.getEventBus().post(new HistoryUpdatedEvent());
                                    }
                                    dialog.cancel();
                                    dialog.dismiss();
                                };

                        AlertDialog ad =
                                dialogs.clearRecentConnections()
                                        .setPositiveButton(R.string.ok, listener)
                                        .setNegativeButton(R.string.cancel, listener)
                                        .create();
                        ad.show();
                    }
                    return null;
                });
    }

    private void showSyncSnackbar() {
        View container = getView();
        if (container != null) {
            Snackbar snackbar = SnackbarUtils.makeThemedSnackbar(
                    getActivity(),
                    container,
                    R.string.history_snackbar_message,
                    Snackbar.LENGTH_LONG);
            // The snackbar's action reopens the clear-all flow, which runs the online check again.
            snackbar.setAction(R.string.history_snackbar_action,
                    v -> {
                        showClearAllDialog();
                    });
            snackbar.show();
        }

    }
}
