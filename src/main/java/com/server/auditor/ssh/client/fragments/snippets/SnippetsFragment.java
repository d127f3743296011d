/*
 * Shows a searchable, sortable list of shell snippets and port-knocking entries, with tap-to-run,
 * multi-select delete and edit, and buttons to create new items. SnippetsLoader reads both kinds
 * from the database on a background thread and returns one list with section headers.
 * onLoadFinished copies that list into allItems, and applySearch rebuilds visibleItems from it for
 * the current query. visibleItems is the list the adapter holds, so every adapter position indexes
 * it. Reloads come from resume, sort changes, deletes, clearing search and the end of a sync, and
 * the event bus is subscribed only between onResume and onPause.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostngroups.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.navigation.HotkeyHandler.HotkeyEvent;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity.HotkeysToastEvent;
import com.server.auditor.ssh.client.ssh.terminal.history.ActionModeEvent;
import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.ui.EmptyHintPresenter;
import com.server.auditor.ssh.client.ui.GridColumnController;
import com.server.auditor.ssh.client.history.ActionModeController;
import com.server.auditor.ssh.client.identities.ClickAction;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.SearchViewController;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarTinter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics.AppSection;
import com.server.auditor.ssh.client.utils.sort.SortHelper;
import com.server.auditor.ssh.client.utils.sort.SortType;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own adapter listener through GroupItemListener, its own selection-mode callback
 * through ActionMode.Callback, and its own loader callbacks, so taps, long presses, action-mode
 * menus and load results all return to this class.
 */
public class SnippetsFragment extends Fragment implements
        CountProvider,
        ActionMode.Callback,
        GroupItemListener,
        LoaderManager.LoaderCallbacks<List<SnippetItemsAdapter.ListItem>> {

    /**
     * Created in onCreate with a callback that reloads the list whenever the user picks a
     * different sort order.
     */
    private SortHelper sortHelper;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    private Toolbar toolbar;
    private MenuItemImpl searchItem;
    /**
     * isActive decides whether a tap toggles selection or opens the item, so it must track the
     * live ActionMode.
     */
    protected ActionModeController contextMenu = new ActionModeController();
    private GridColumnController recyclerHelper = new GridColumnController();
    protected SnippetItemsAdapter adapter;
    /**
     * Set only through setListener, and used without a null check when deleting (startSync) and
     * editing, so it has to be assigned before either action runs.
     */
    private SyncHandler listener;
    /**
     * Passed directly to the adapter in setupRecyclerView, so it is always cleared and refilled in
     * place rather than replaced; replacing it would leave the adapter showing a stale list.
     */
    private List<SnippetItemsAdapter.ListItem> visibleItems = new ArrayList<SnippetItemsAdapter.ListItem>();
    /**
     * Holds the last full loader result, headers included; searches always filter from this list,
     * never from visibleItems.
     */
    private List<SnippetItemsAdapter.ListItem> allItems = new ArrayList<SnippetItemsAdapter.ListItem>();
    protected EmptyHintPresenter emptyStateHelper = new EmptyHintPresenter();
    private FloatingActionMenu floatingMenu;
    /**
     * Keeps the empty-state hint hidden until the first load has finished, so an empty list is not
     * shown before data arrives.
     */
    private boolean firstLoad = true;
    private boolean searchActive;
    /**
     * Reapplied after every load so a sync or reload keeps the user's current filter; reset to
     * empty when search collapses.
     */
    private String searchQuery = "";
    /**
     * While true, finished loads skip invalidateOptionsMenu so the expanded search view is not
     * rebuilt under the user.
     */
    private boolean searchExpanded = false;
    /**
     * When set through setSyncPending, onResume skips its own reload.
     */
    private boolean syncPending = false;

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Delete and edit both finish the action mode afterwards; any other item returns false and
        // leaves the mode running.
        switch (item.getItemId()) {
            case R.id.delete:
                deleteSelectedItems();
                break;
            case R.id.edit:
                editSelectedItem();
                break;
            default:
                return false;
        }
        mode.finish();
        return true;
    }

    private void deleteSelectedItems() {
        // Positions index visibleItems, so they refer to the filtered list the user sees, not to
        // allItems.
        List<Integer> selectedItems = adapter.getSelectedPositions();
        if (selectedItems.isEmpty()) {
            return;
        }
        adapter.setSelectedItemId(0L);
        boolean hasShared = false;
        for (int i = 0; i < selectedItems.size(); i++) {
            int pos = selectedItems.get(i);
            // Type 0 is a shell snippet and type 1 a port-knocking entry; items of any other type,
            // such as section headers, are skipped by both branches.
            if (visibleItems.get(pos).getItemType() == 0) {
                SnippetDBModel dbModel = AdapterRegistry.getInstance().getSnippetDBAdapter()
                        .getItemByLocalId(visibleItems.get(pos).snippetItem.getId());
                // A shared snippet can be deleted only by the team owner; otherwise it is flagged
                // and skipped while the other selected items are still processed.
                if (dbModel.isShared() && !TermiusStorage.getInstance().isTeamOwner()) {
                    hasShared = true;
                    continue;
                }
                // Both lists are read again for each selected snippet, so each deletion sees the
                // current database state.
                List<SnippetHostDBModel> snippetHosts =
                        AdapterRegistry.getInstance().getSnippetHostDBAdapter().getItemListWhichNotDeleted();
                List<SshRemoteConfigDBModel> remoteConfigDBModels =
                        AdapterRegistry.getInstance().getSshConfigDBAdapter().getItemListWhichNotDeleted();
                long snippetId = dbModel.getIdInDatabase();
                // Any SSH config whose startup snippet is this one gets its reference cleared and
                // saved through the API adapter, so no config is left pointing at a deleted
                // snippet.
                for (SshRemoteConfigDBModel model : remoteConfigDBModels) {
                    if (model.getStartupSnippetId() != null) {
                        if (model.getStartupSnippetId().equals(snippetId)) {
                            model.setStartupSnippetId(null);
                            AdapterRegistry.getInstance().getSshConfigApiAdapter().putItem(model);
                        }
                    }
                }
                // Removes every snippet-to-host link that belongs to this snippet before the
                // snippet itself is deleted.
                for (SnippetHostDBModel host : snippetHosts) {
                    if (host.getSnippetId() == snippetId) {
                        AdapterRegistry.getInstance().getSnippetHostApiAdapter().deleteItem(host);
                    }
                }
                AdapterRegistry.getInstance().getSnippetApiAdapter().deleteItem(dbModel);
            } else {
                if (visibleItems.get(pos).getItemType() == 1) {
                    PortKnockingDBModel item = AdapterRegistry.getInstance().getPortKnockingDBAdapter()
                            .getItemByLocalId(visibleItems.get(pos).portKnockingItem.getId());
                    // Same shared-item rule as for snippets; non-owners cannot delete a shared
                    // port-knocking entry.
                    if (item.isShared() && !TermiusStorage.getInstance().isTeamOwner()) {
                        hasShared = true;
                        continue;
                    }
                    AdapterRegistry.getInstance().getPortKnockingApiAdapter().deleteItem(item);
                }
            }
        }
        // If any item was skipped as shared, the alert is shown and no sync starts, even when
        // other items were deleted. For example, with three items selected and one of them shared,
        // two are deleted, the alert appears and startSync is not called. The list reloads in both
        // cases.
        if (hasShared) {
            showErrorMessage();
        } else {
            listener.startSync();
        }
        reloadData();
    }

    private void showErrorMessage() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_shared_item_alert_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The toolbar belongs to the host activity and may be missing, in which case the initial
        // tint is skipped.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            ToolbarTinter.tintToolbar(toolbar, ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.toolbarElementColor));
        }
        sortHelper = new SortHelper(getActivity(), getSortPrefKey(), () -> reloadData());
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The floating menu is hidden while selection mode runs and shown again in
        // onDestroyActionMode.
        AnalyticsTracker.getInstance().trackSelectionModeStarted(AppSection.SNIPPETS);
        boolean result = contextMenu.onMenuCreated(mode, menu, getContextMenuRes());
        if (result) {
            floatingMenu.hideMenu(true);
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            // The cast to MenuItemImpl is what SearchViewController is given; the search listeners
            // are attached only if the grid menu has a search item.
            searchItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchItem != null) {
                SearchViewController searchViewController = new SearchViewController(getActivity(), searchItem);
                searchViewController.applyDefaultColors();
                searchViewController.setOnActionExpandListener(createExpandListener());
                searchViewController.setOnQueryTextListener(createQueryListener());
            }
            // The sort entry is added to the same menu, and onOptionsItemSelected handles its
            // clicks.
            sortHelper.inflateMenu(menu, inflater);
            ThemeUtils.setMenuIconsColorForTheme(menu, false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private MenuItem.OnActionExpandListener createExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Theme id 0 tints the toolbar black on expand and any other theme tints it white,
                // so its icons contrast with the search field.
                if (TermiusStorage.getInstance().getThemeId() == 0) {
                    ToolbarTinter.tintToolbar(toolbar,
                            getResources().getColor(R.color.black_alpha_100));
                } else {
                    ToolbarTinter.tintToolbar(toolbar,
                            getResources().getColor(R.color.white));
                }
                // Expanding posts BooleanFlag(false) and collapsing posts BooleanFlag(true), so
                // subscribers elsewhere see each change of search state.
                EventBusHolder.getEventBus().post(new BooleanFlag(false));
                searchExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Restores the theme's toolbar colour and resets search state like clearSearch
                // does, but does not reload data itself.
                ToolbarTinter.tintToolbar(toolbar,
                        ThemeUtils.resolveThemeAttribute(getContext(), R.attr.toolbarElementColor));
                setSearchActive(false);
                searchExpanded = false;
                searchQuery = "";
                EventBusHolder.getEventBus().post(new BooleanFlag(true));
                return true;
            }
        };
    }

    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes and submits are handled the same way, so filtering runs on every
                // keystroke and the query is kept for later reloads.
                searchQuery = newText;
                applySearch(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                applySearch(query);
                return true;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The swipeable recycler layout is inflated into the content frame of the grid layout, so
        // views from both are looked up from root.
        View root = inflater.inflate(R.layout.grid_view_layout, container, false);
        FrameLayout rootFrame = (FrameLayout) root.findViewById(R.id.content_frame);
        View gridViewRoot = inflater.inflate(R.layout.swipable_recycler_fragment, rootFrame);
        ViewGroup emptyLayoutContainer = (ViewGroup) gridViewRoot.findViewById(R.id.empty_view_container);
        // The empty-state view is bound only when there is a layout resource and a container for
        // it, and it starts hidden.
        if (getEmptyLayoutRes() != 0 && emptyLayoutContainer != null) {
            emptyStateHelper.bindViews(inflater.inflate(getEmptyLayoutRes(), emptyLayoutContainer));
            emptyStateHelper.setSearchHintView((TextView) root.findViewById(R.id.search_hint));
            emptyStateHelper.updateVisibility(false, null);
        }
        setupRecyclerView(root);
        setupFab();
        swipeRefreshLayout = (MultiSwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Only the recycler view counts as a swipeable child, which decides when a pull gesture
        // starts a refresh.
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        swipeRefreshLayout.setOnRefreshListener(createRefreshListener());
        recyclerHelper.attach(getActivity(), recyclerView);
        // The observer is tied to this fragment's lifecycle. The refresh spinner follows the sync
        // state, and whenever the state is false or null the list reloads, so results of a
        // finished sync appear without a manual refresh.
        TermiusStorage.getInstance().getSyncInProgressState().observe(this, syncing -> {
            swipeRefreshLayout.setRefreshing(syncing != null && syncing);
            if (syncing == null || !syncing) {
                reloadData();
            }
        });
        setSearchActive(searchActive);
        return root;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The selection is cleared and the list rebound only when items are still selected, which
        // avoids a needless full rebind.
        contextMenu.stop();
        floatingMenu.showMenu(true);
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the column controller that onCreateView attached to this view's recycler.
        recyclerHelper.detach();
        super.onDestroyView();
    }

    /**
     * Runs only while registered on the event bus, between onResume and onPause. It opens an empty
     * snippet form and posts a toast event with the hotkey text.
     */
    @Subscribe
    public void onNewItemEvent(HotkeyEvent hotkeyEvent) {
        openSnippetForm(null);
        EventBusHolder.getEventBus().post(
                new HotkeysToastEvent(getString(R.string.hotkey_new_snippet_toast)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_type) {
            sortHelper.showSortDialog(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Paired with the register call in onResume, so hotkey events do not reach this fragment
        // while it is paused.
        EventBusHolder.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Edit shows only when exactly one item is selected, matching the single-item check in
        // editSelectedItem; the title shows the current selection count.
        menu.findItem(R.id.edit).setVisible(adapter.getSelectedCount() == 1);
        mode.setTitle(getString(R.string.d_selected, adapter.getSelectedPositions().size()));
        ThemeUtils.setMenuIconsColorForTheme(menu, true);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Search is hidden when the visible list is empty; this runs after invalidateOptionsMenu,
        // which onLoadFinished skips while search is expanded.
        if (menu.findItem(R.id.search) != null)
            menu.findItem(R.id.search).setVisible(visibleItems.size() > 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The floating menu is shown again because setupFab hides its button and selection mode
        // may have hidden the menu.
        if (floatingMenu != null) {
            floatingMenu.showMenu(false);
        }
        EventBusHolder.getEventBus().register(this);

        // A pending sync skips this reload, since the sync-state observer reloads when syncing
        // ends.
        if (!isSyncPending()) {
            reloadData();
        }
    }

    /**
     * Routes the single selected item to the listener: a shell snippet goes to onHostDeselected
     * and a port-knocking entry to onHostSelected, each with the item's local id.
     */
    public void editSelectedItem() {
        List<Integer> selectedItems = adapter.getSelectedPositions();
        if (selectedItems != null) {
            if (selectedItems.size() != 1) {
                return;
            }
            SnippetItemsAdapter.ListItem item = visibleItems.get(selectedItems.get(0));
            if (item.getItemType() == 0) {
                listener.onHostDeselected(item.snippetItem.getId());
            } else {
                listener.onHostSelected(item.portKnockingItem.getId());
            }
        }
    }

    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        // Pull-to-refresh only starts a full sync; the spinner and the reload afterwards are
        // driven by the sync-state observer.
        return () -> AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    protected boolean isSyncPending() {
        return syncPending;
    }

    private void setSearchActive(boolean isActive) {
        searchActive = isActive;
    }

    /**
     * Resets search state like collapsing the search item does, and in addition reloads the list.
     */
    protected void clearSearch() {
        ToolbarTinter.tintToolbar(toolbar,
                ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.toolbarElementColor));
        setSearchActive(false);
        searchExpanded = false;
        searchQuery = "";
        EventBusHolder.getEventBus().post(new BooleanFlag(true));
        reloadData();
    }

    private void setupRecyclerView(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        int spacingHorizontal = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int spacingVertical = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacingHorizontal, spacingVertical));
        // The adapter receives visibleItems itself, so applySearch must call notifyDataSetChanged
        // after each in-place rebuild.
        adapter = new SnippetItemsAdapter(visibleItems, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public int getEmptyLayoutRes() {
        return R.layout.snippets_empty_layout;
    }

    public int getContextMenuRes() {
        return R.menu.snippets_contextual_menu;
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener listener) {
        return onItemContextClick(position, null, listener);
    }

    /**
     * Indexes the filtered visible list, so the position must come from the adapter's current
     * data.
     */
    public SnippetItem getSnippetItem(int position) {
        return visibleItems.get(position).snippetItem;
    }

    /**
     * Matches only type-1 items whose title, lowercased with the English locale, contains every
     * word. For example, words "db" and "gate" match the title "DB Gate", but "db" and "ssh" do
     * not. A null title never matches, and an item already in visibleItems is rejected, so it is
     * never added twice.
     */
    protected boolean matchesPortKnockItem(SnippetItemsAdapter.ListItem item, String[] words) {
        if (item.getItemType() != 1) {
            return false;
        }
        for (String word : words) {
            if (item.portKnockingItem.getTitle() != null) {
                if (!item.portKnockingItem.getTitle().toLowerCase(Locale.ENGLISH).contains(word)
                        || visibleItems.contains(item)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Given to SortHelper for storing the choice; the loader's getSortType reads the literal key
     * "snippets_sort_type" instead.
     */
    protected String getSortPrefKey() {
        return "snippets_sort_type";
    }

    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending;
    }

    /**
     * Same all-words rule as matchesPortKnockItem, applied to type-0 shell snippets and their
     * titles.
     */
    protected boolean matchesShellItem(SnippetItemsAdapter.ListItem item, String[] words) {
        if (item.getItemType() != 0) {
            return false;
        }
        for (String word : words) {
            if (item.snippetItem.getTitle() != null) {
                if (!item.snippetItem.getTitle().toLowerCase(Locale.ENGLISH).contains(word)
                        || visibleItems.contains(item)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onItemClick(int position, PathSelectionListener listener) {
        // In selection mode a tap toggles the item and tells the row whether to animate.
        // Deselecting the last item ends the mode; otherwise the mode is invalidated so the title
        // count and the edit item's visibility update.
        if (contextMenu.isActive()) {
            adapter.setSelectedItemId(300L);
            adapter.toggleSelection(position);
            listener.onPathChanged(adapter.isSelected(position), adapter.shouldAnimate());
            if (adapter.getSelectedCount() == 0) {
                contextMenu.getActionMode().finish();
            } else {
                contextMenu.getActionMode().invalidate();
            }
        } else {
            final SnippetItemsAdapter.ListItem item = visibleItems.get(position);
            // The toolbar is tinted white before the screen changes to the snippet runner or the
            // port-knocking picker.
            ToolbarTinter.tintToolbar(toolbar, getResources().getColor(R.color.white));
            if (item.getItemType() == 0) {
                openShellSnippet(item.snippetItem.getId());
            } else if (item.getItemType() == 1) {
                openPortKnockEditor(item.portKnockingItem.getId());
            }
        }
    }

    /**
     * Rebuilds visibleItems from allItems for the query and lowercases it once so both matchers
     * compare lowercase text. The empty hint shows only after the first load and only when nothing
     * matches, and the raw query is passed to it. Finally ActionModeEvent(false) is posted.
     */
    public void applySearch(String value) {
        visibleItems.clear();
        filterItems(value.toLowerCase(Locale.ENGLISH));
        emptyStateHelper.updateVisibility(adapter.getItemCount() == 0 && !firstLoad, value);
        adapter.notifyDataSetChanged();
        EventBusHolder.getEventBus().post(new ActionModeEvent(false));
    }

    private void filterItems(String value) {
        // An empty query shows allItems unchanged, including the headers the loader added.
        if (TextUtils.isEmpty(value)) {
            visibleItems.addAll(allItems);
        } else {
            // The query is split on runs of whitespace. Header items never match because both
            // matchers check the item type, so new headers are inserted before the first match of
            // each kind. Example: for the query "db", with a port-knocking item "db gate" and a
            // shell snippet "db backup", the result follows allItems order: the port-knocking
            // header, "db gate", the shell header, then "db backup".
            String[] regexps = value.split("\\s+");
            boolean shellHeaderAdded = false;
            boolean portKnockingHeaderAdded = false;
            for (SnippetItemsAdapter.ListItem item : allItems) {
                if (matchesShellItem(item, regexps)) {
                    if (showHeaders() && !shellHeaderAdded) {
                        visibleItems.add(new SnippetItemsAdapter.ListItem(
                                getString(R.string.shell_header)));
                        shellHeaderAdded = true;
                    }
                    visibleItems.add(item);
                } else if (matchesPortKnockItem(item, regexps)) {
                    if (showHeaders() && !portKnockingHeaderAdded) {
                        visibleItems.add(new SnippetItemsAdapter.ListItem(
                                getString(R.string.port_knocking_header)));
                        portKnockingHeaderAdded = true;
                    }
                    visibleItems.add(item);
                }
            }
        }
    }

    /**
     * Clears any buttons already on the activity's floating menu, adds the new-snippet and
     * new-port-knock buttons, and hides the activity's single add button, so only this screen's
     * menu is offered.
     */
    protected void setupFab() {
        floatingMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (floatingMenu != null) {
            floatingMenu.removeAllMenuButtons();
            floatingMenu.hideMenuButton(false);
        }
        addSnippetButton();
        addPortKnockButton();
        collapseFabMenu();
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
    }

    /**
     * A click runs the action and then closes the menu with animation. When the activity has no
     * floating menu, the button is still wired but never added to any view.
     */
    private void addFabItem(FloatingActionButton item, ClickAction action) {
        item.setOnClickListener(view -> {
            action.execute();
            if (floatingMenu != null) {
                floatingMenu.close(true);
            }
        });
        if (floatingMenu != null) {
            floatingMenu.addMenuButton(item);
        }
    }

    /**
     * Acts only when the menu is currently opened.
     */
    protected void collapseFabMenu() {
        if (floatingMenu != null && floatingMenu.isOpened()) {
            floatingMenu.showMenuButton(false);
        }
    }

    protected void addPortKnockButton() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        FloatingActionButton item = (FloatingActionButton) inflater.inflate(
                R.layout.snippets_new_port_knock_menu_button, floatingMenu, false);
        addFabItem(item, () -> openPortKnockForm(null));
    }

    protected void addSnippetButton() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        FloatingActionButton item = (FloatingActionButton) inflater.inflate(
                R.layout.snippets_new_snippet_menu_button, floatingMenu, false);
        addFabItem(item, () -> openSnippetForm(null));
    }

    private void openPortKnockForm(PortKnockingDBModel model) {
        PortKnockingEditFragment fragment = PortKnockingEditFragment.newInstance(model);
        // Replaces the content frame and pushes the change onto the back stack, so Back returns to
        // this list.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Looks up the snippet by local id and does nothing if the row is gone; the item is marked for
     * execution before the runner screen opens.
     */
    protected void openShellSnippet(long id) {
        SnippetDBModel fromDB = AdapterRegistry.getInstance().getSnippetDBAdapter().getItemByLocalId(id);
        if (fromDB != null) {
            final SnippetItem snippetItem = new SnippetItem(fromDB);
            snippetItem.setExecute(true);
            openSnippetExecution(snippetItem);
        }
    }

    protected void openSnippetExecution(final SnippetItem snippetItem) {
        final SnippetPagerFragment pagerFragment = new SnippetPagerFragment();
        pagerFragment.setSnippetItem(snippetItem);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.alpha_down_in, R.anim.alpha_down_out);
        transaction.setReorderingAllowed(true);
        transaction.replace(R.id.content_frame, pagerFragment);
        // This named back-stack entry is what startSnippetProcessing pops when the user confirms a
        // target.
        transaction.addToBackStack("shell snippet execution");
        transaction.commit();

        pagerFragment.setSelectionListener(new SnippetPagerFragment.SnippetSelectionListener() {
            @Override
            public void onHostsSelectedAndClose(boolean withExtraInternalAndExternal,
                                                ArrayList<Integer> hostSelected) {
                // The listener clears itself before processing, so only the first selection
                // launches a run.
                pagerFragment.setSelectionListener(null);
                startSnippetProcessing(snippetItem, withExtraInternalAndExternal, hostSelected, null);
            }

            @Override
            public void onHostsSelected(ArrayList<Integer> sessionSelected) {
                // Session targets are passed without host ids and with the extra flag false.
                pagerFragment.setSelectionListener(null);
                startSnippetProcessing(snippetItem, false, null, sessionSelected);
            }
        });
    }

    /**
     * Exactly one of dbIds and sessionIds is non-null in the two calls above; a null list is left
     * out of the intent. If the fragment is detached, nothing happens.
     */
    private void startSnippetProcessing(final SnippetItem snippetItem, final boolean extra,
                                        final ArrayList<Integer> dbIds,
                                        final ArrayList<Integer> sessionIds) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Pops the execution screen together with its back stack entry
        activity.getSupportFragmentManager().popBackStack(
                "shell snippet execution", 1);
        Intent intent = new Intent(activity, SnippetProcessingActivity.class);
        intent.putExtra("snippet_processing_snippet_item", snippetItem);
        intent.putExtra("snippet_processing_add_extension", extra);
        if (dbIds != null) {
            intent.putExtra("snippet_processing_host_ids_list", dbIds);
        }
        if (sessionIds != null) {
            intent.putExtra("snippet_processing_session_ids_list", sessionIds);
        }
        // Clears any activities above an existing processing activity so the new intent reaches
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        getActivity().overridePendingTransition(R.anim.alpha_down_in,
                R.anim.alpha_down_out);
    }

    protected void openPortKnockEditor(long id) {
        // Opens the picker for a port-knocking entry that still exists; a missing row leaves the
        // list as it is.
        PortKnockingDBModel fromDB = AdapterRegistry.getInstance().getPortKnockingDBAdapter().getItemByLocalId(id);
        if (fromDB != null) {
            PortKnockingItem portKnockingItem = new PortKnockingItem(fromDB);
            PortKnockingPickerFragment pickerFragment = new PortKnockingPickerFragment();
            pickerFragment.setItem(portKnockingItem);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, pickerFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void openSnippetForm(SnippetDBModel model) {
        SnippetEditFragment fragment = SnippetEditFragment.newInstance(model);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The first long press selects the item and starts selection mode; while the mode is active, a
     * long press behaves like a tap and toggles selection. It always returns true, consuming the
     * event.
     */
    @Override
    public boolean onItemContextClick(int position, Point coordinates, PathSelectionListener listener) {
        adapter.setSelectedItemId(300L);
        if (!contextMenu.isActive()) {
            adapter.toggleSelection(position);
            listener.onPathChanged(adapter.isSelected(position), adapter.shouldAnimate());
            contextMenu.start((AppCompatActivity) getActivity(), this);
        } else {
            onItemClick(position, listener);
        }
        return true;
    }

    /**
     * initLoader returns the existing loader for id 3, or creates one through onCreateLoader;
     * forceLoad then starts a fresh background load even when a cached result exists.
     */
    protected void reloadData() {
        getLoader().forceLoad();
    }

    private Loader getLoader() {
        return getLoaderManager().initLoader(3, null, this);
    }

    public void setListener(SyncHandler listener) {
        this.listener = listener;
    }

    @Override
    public Loader<List<SnippetItemsAdapter.ListItem>> onCreateLoader(int i, Bundle bundle) {
        // The loader is built from the activity context, not from this fragment.
        return new SnippetsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<SnippetItemsAdapter.ListItem>> loader, List<SnippetItemsAdapter.ListItem> items) {
        firstLoad = false;
        allItems.clear();
        allItems.addAll(items);
        if (adapter != null) {
            applySearch(searchQuery);
        }
        if (getActivity() != null && !searchExpanded) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SnippetItemsAdapter.ListItem>> loader) {
        allItems.clear();
        if (adapter != null) {
            applySearch(searchQuery);
        }
        if (getActivity() != null && !searchExpanded) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Supplies the screen's title string resource as the value CountProvider asks for.
     */
    @Override
    public int getCount() {
        return R.string.snippets_title;
    }

    /**
     * Static, so it holds no reference to the fragment; it caches its last result in items and
     * returns it right away when restarted.
     */
    public static class SnippetsLoader extends AsyncTaskLoader<List<SnippetItemsAdapter.ListItem>> {
        private List<SnippetItemsAdapter.ListItem> items;
        /**
         * Both comparators are used only on shell snippets, chosen by the stored sort type;
         * port-knocking entries keep database order.
         */
        private PortKnockingFirstTitleComparator nameComparator = new PortKnockingFirstTitleComparator();
        private PortKnockingFirstIdComparator dateComparator = new PortKnockingFirstIdComparator();

        protected SnippetsLoader(Context context) {
            super(context);
        }

        /**
         * A header is added only when at least one entry that is not deleted exists, so an empty
         * section shows no header.
         */
        protected List<SnippetItemsAdapter.ListItem> loadPortKnockItems() {
            List<SnippetItemsAdapter.ListItem> result = new ArrayList<SnippetItemsAdapter.ListItem>();
            List<PortKnockingDBModel> portKnockingDBModels =
                    AdapterRegistry.getInstance().getPortKnockingDBAdapter().getItemListWhichNotDeleted();
            if (!portKnockingDBModels.isEmpty()) {
                if (showHeaders()) {
                    result.add(new SnippetItemsAdapter.ListItem(getContext().getString(R.string.port_knocking_header)));
                }
                for (PortKnockingDBModel model : portKnockingDBModels) {
                    result.add(new SnippetItemsAdapter.ListItem(new PortKnockingItem(model)));
                }
            }
            return result;
        }

        protected List<SnippetItemsAdapter.ListItem> loadShellItems() {
            List<SnippetItemsAdapter.ListItem> result = new ArrayList<SnippetItemsAdapter.ListItem>();
            List<SnippetItem> items = AdapterRegistry.getInstance().getSnippetDBAdapter().getAllSnippetItems();
            if (!items.isEmpty()) {
                if (showHeaders()) {
                    result.add(new SnippetItemsAdapter.ListItem(getContext().getString(R.string.shell_header)));
                }
                // ByName sorts with the title comparator and every other sort type with the id
                // comparator.
                if (getSortType().equals(SortType.ByName)) {
                    Collections.sort(items, nameComparator);
                } else {
                    Collections.sort(items, dateComparator);
                }
                for (SnippetItem item : items) {
                    result.add(new SnippetItemsAdapter.ListItem(item));
                }
            }
            return result;
        }

        @Override
        public void deliverResult(List<SnippetItemsAdapter.ListItem> data) {
            if (isReset()) {
                return;
            }
            items = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onReset() {
            // Cancels any running load and drops the cached list, so the next start loads from
            // scratch.
            onStopLoading();
            if (items != null) {
                items = null;
            }
        }

        @Override
        protected void onStartLoading() {
            // A cached result is delivered at once; a new load starts only if the content changed
            // or nothing is cached yet.
            if (items != null) {
                deliverResult(items);
            }
            if (takeContentChanged() || items == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public List<SnippetItemsAdapter.ListItem> loadInBackground() {
            // Port-knocking items come first, then shell snippets, which fixes the section order
            // that filterItems keeps.
            items = new ArrayList<SnippetItemsAdapter.ListItem>();
            items.clear();
            items.addAll(loadPortKnockItems());
            items.addAll(loadShellItems());
            return items;
        }

        /**
         * The loader has its own header switch, separate from the fragment's showHeaders, which
         * controls headers added during search.
         */
        protected boolean showHeaders() {
            return true;
        }
    }

    protected boolean showHeaders() {
        return true;
    }

    /**
     * Reads the stored sort name and falls back to SortHelper's default; a stored name that is not
     * a SortType constant makes valueOf throw IllegalArgumentException.
     */
    private static SortType getSortType() {
        return SortType.valueOf(TermiusStorage.getInstance().getPreferences()
                .getString("snippets_sort_type", SortHelper.DEFAULT_SORT_TYPE.name()));
    }
}
