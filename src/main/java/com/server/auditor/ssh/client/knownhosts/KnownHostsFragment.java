/*
 * Shows stored known hosts in a grid RecyclerView, with search, pull-to-sync and a multi-selection
 * action mode. reloadData reads known hosts and saved hosts from the database adapters;
 * applyFilter then rebuilds hostItems, pairing each known host with the aliases of saved hosts at
 * the same address. Search text goes through setQuery into applyFilter and into the adapter's
 * filter. Clicks toggle selection while the action mode is running, and otherwise open the host
 * through the controller. deleteSelected and the add-to-host action call the controller, which
 * must first be supplied through setController.
 */
package com.server.auditor.ssh.client.knownhosts;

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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupItemListener;
import com.server.auditor.ssh.client.fragments.hostngroups.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.history.ActionModeController;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.ui.EmptyHintPresenter;
import com.server.auditor.ssh.client.ui.GridColumnController;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.SearchViewController;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarTinter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class KnownHostsFragment extends Fragment implements CountProvider,
        ActionMode.Callback, GroupItemListener {
    private KnownHostsAdapter adapter;
    /**
     * The adapter is given this list at construction, and the list is only ever cleared and
     * refilled, never reassigned; positions from the adapter index into it.
     */
    private List<KnownHostsAdapter.HostEntry> hostItems = new ArrayList<>();
    /**
     * Every known host from the last reloadData, unfiltered; applyFilter reads it as the source
     * for hostItems.
     */
    private List<KnownHost> knownHosts = new ArrayList<>();
    /**
     * Saved hosts from the last reloadData, used only by createItem to look up aliases by address.
     */
    private List<Host> hosts = new ArrayList<>();
    private MultiSwipeRefreshLayout refreshLayout;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private EmptyHintPresenter emptyView = new EmptyHintPresenter();
    private GridColumnController itemDecoration = new GridColumnController();
    private KnownHostsDBAdapter knownHostsDbAdapter = AdapterRegistry.getInstance().getKnownHostsDBAdapter();
    private HostsDBAdapter hostsDbAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();

    private KnownHostsController controller;

    /**
     * Tracks whether the contextual action mode is running, which decides how clicks are handled.
     */
    private ActionModeController selectionHelper = new ActionModeController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without setHasOptionsMenu, onCreateOptionsMenu would not be called and the search item
        // would never be added; the activity's toolbar is kept so search can tint it.
        this.setHasOptionsMenu(true);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grid_view_layout,
                container, false);
        FrameLayout listLayout = (FrameLayout) rootView
                .findViewById(R.id.content_frame);

        View view = inflater.inflate(R.layout.known_hosts_recycler_fragment, listLayout);

        ViewGroup emptyContainer = (ViewGroup) view.findViewById(R.id.empty_view_container);
        // A subclass returning 0 from getEmptyLayoutId skips the empty hint, and emptyView is then
        // never bound.
        if (getEmptyLayoutId() != 0 && emptyContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutId(), emptyContainer);
            this.emptyView.bindViews(emptyView);
            this.emptyView.setEmptyHintTextRes(R.string.empty_hint_known_hosts);
            this.emptyView.setSearchHintView((TextView) rootView.findViewById(R.id.search_hint));
        }

        // initViews assigns recyclerView, so it has to run before itemDecoration.attach below.
        initViews(rootView);
        refreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Only the recycler view is registered as a swipeable child of the refresh layout.
        refreshLayout.setSwipeableChildren(R.id.recycler_view);
        refreshLayout.setOnRefreshListener(this.createRefreshListener());
        itemDecoration.attach(getActivity(), recyclerView);
        // The spinner mirrors the shared sync-in-progress state, with this fragment as the
        // observer's owner; a null value counts as not syncing.
        TermiusStorage.getInstance().getSyncInProgressState().observe(this, isSynk -> refreshLayout.setRefreshing(isSynk != null && isSynk));

        return rootView;
    }

    @Override
    public int getCount() {
        // Returns a string resource id, not a number of items.
        return R.string.known_hosts_identities;
    }

    protected int getEmptyLayoutId() {
        return R.layout.known_hosts_empty_layout;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setController(KnownHostsController controller) {
        this.controller = controller;
    }

    /**
     * Besides setting up the list, hides the activity's shared floating button and empties its
     * floating menu, because both belong to the activity.
     */
    protected void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(horizontalSpacing, verticalSpacing));

        int rightLeftPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(rightLeftPadding, paddingTop, rightLeftPadding, paddingBottom);
        FloatingActionButton floatingButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (floatingButton != null) {
            floatingButton.setImageResource(R.drawable.fab_add);
            floatingButton.hide(false);
            floatingButton.setEnabled(true);
        }
        FloatingActionMenu fbMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fbMenu != null) {
            fbMenu.removeAllMenuButtons();
            fbMenu.hideMenuButton(false);
        }

        // The adapter receives hostItems itself and this fragment as its click listener.
        adapter = new KnownHostsAdapter(hostItems, this);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Kept so that reloadData reapplies the current search text to fresh data.
     */
    private String query = "";

    /**
     * True from search expand to collapse; while it is set, reloadData skips invalidateOptionsMenu
     * and closing the action mode retints the toolbar.
     */
    private boolean searchActive = false;

    /**
     * Refilters hostItems first, then passes the same text to the adapter and redraws; before
     * onCreateView the adapter is null and only the lists change.
     */
    private void setQuery(String query) {
        this.query = query;
        applyFilter(this.query);
        if (this.adapter != null) {
            this.adapter.setFilter(query);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Splits the query on whitespace and keeps a host if any piece occurs in it, so the pieces are
     * ORed. Hosts and pieces are both lowercased, so matching ignores case. A
     * blank query keeps every host. For example, "10.0 web" keeps a host containing either "10.0"
     * or "web".
     */
    private void applyFilter(String filterBy) {
        List<KnownHost> fitItems = new ArrayList<>(this.knownHosts.size());
        // TextUtils.isEmpty covers both null and "", so either keeps every host.
        if(TextUtils.isEmpty(filterBy)){
            fitItems.addAll(this.knownHosts);
        }else {
            String[] spitted =  filterBy.split("\\s+");
            for(String piece : spitted){
                for(KnownHost item : knownHosts){
                    String h = item.getHost();
                    if(h != null && h.toLowerCase(Locale.ENGLISH).contains(piece.toLowerCase(Locale.ENGLISH))){
                        // Stops a host from being added twice when several pieces match it. Order
                        // follows the pieces: for "web 10", a host matching only "web" comes
                        // before one matching only "10", whatever their order in knownHosts.
                        if(fitItems.contains(item))continue;
                        fitItems.add(item);
                    }
                }
            }
        }
        this.hostItems.clear();
        for (KnownHost fit : fitItems) {
            hostItems.add(this.createItem(fit));
        }
        // Whether the empty hint shows follows the filtered count, and the filter text is passed
        // along with it.
        this.emptyView.updateVisibility(this.hostItems.size() == 0, filterBy);
    }

    /**
     * Clears the query here without refiltering, so hostItems keep their last filtered contents
     * until the next setQuery or reloadData.
     */
    private void resetSearch() {
        ToolbarTinter.tintToolbar(toolbar,
                ThemeUtils.resolveThemeAttribute(getContext(), R.attr.toolbarElementColor));

        emptyView.updateVisibility(this.hostItems.size() == 0, null);
        searchActive = false;
        query = "";
        // Posts true on collapse, where the expand listener posts false.
        EventBusHolder.getEventBus().post(new BooleanFlag(true));
    }

    private MenuItem.OnActionExpandListener createExpandListener(){
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                // Theme id 0 tints the toolbar black and any other theme tints it white.
                if (TermiusStorage.getInstance().getThemeId() == 0) {
                    ToolbarTinter.tintToolbar(toolbar,
                            KnownHostsFragment.this.getResources().getColor(R.color.black_alpha_100));
                } else {
                    ToolbarTinter.tintToolbar(toolbar,
                            KnownHostsFragment.this.getResources().getColor(R.color.white));
                }
                searchActive = true;
                EventBusHolder.getEventBus().post(new BooleanFlag(false));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                resetSearch();
                return true;
            }
        };
    }


    private SearchView.OnQueryTextListener createQueryListener(){
        return new SearchView.OnQueryTextListener() {
            // Both a submit and every text change refilter immediately.
            @Override
            public boolean onQueryTextSubmit(String term) {
                setQuery(term);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String term) {
                setQuery(term);
                return true;
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);

            // The search item is cast to MenuItemImpl for SearchViewController, which attaches
            // both listeners below.
            MenuItemImpl searchViewItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchViewItem != null) {
                SearchViewController searchViewController = new SearchViewController(getActivity(), searchViewItem);
                searchViewController.applyDefaultColors();
                searchViewController.setOnActionExpandListener(createExpandListener());
                searchViewController.setOnQueryTextListener(createQueryListener());
            }
            ThemeUtils.setMenuIconsColorForTheme(menu, false);

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.search) != null) {
            // The search item is shown only while hostItems is non-empty. Because reloadData
            // invalidates the menu only outside search, a filter with no matches does not hide an
            // open search field.
            menu.findItem(R.id.search).setVisible(hostItems.size() > 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pull-to-refresh is enabled only when sync is enabled, and data is reloaded on every
        // resume.
        if (!TermiusStorage.getInstance().isSyncEnabled()) {
            refreshLayout.setEnabled(false);
        } else {
            refreshLayout.setEnabled(true);
        }
        reloadData();
    }

    public void deleteSelected() {
        List<Long> ids = new ArrayList<Long>();
        // The positions are read before clearSelection, and they index the filtered hostItems, so
        // each maps to the id of a visible known host.
        List<Integer> selections = adapter.getSelectedPositions();
        adapter.clearSelection();
        if (selections != null) {
            for (int pos : selections) {
                ids.add(hostItems.get(pos).host.getId());
            }
            Long[] arr = new Long[ids.size()];
            ids.toArray(arr);
            // ArrayUtils.toPrimitive turns the boxed Long array into the long[] that deleteByIds
            // takes.
            controller.deleteByIds(ArrayUtils.toPrimitive(arr));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rereads both tables and reapplies query. The adapter's selection is cleared and its filter
     * reset to "", even though hostItems stay filtered by query.
     */
    public void reloadData() {
        knownHosts.clear();
        knownHosts.addAll(knownHostsDbAdapter.getKnownHostsItems());
        hosts.clear();
        hosts.addAll(hostsDbAdapter.getItemsForBaseAdapter());
        applyFilter(query);
        if (adapter != null) {
            adapter.clearSelection();
            adapter.setFilter("");
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            if (!searchActive) getActivity().invalidateOptionsMenu();
        }
    }

    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener(){
        // The spinner is not stopped here; the sync-state observer in onCreateView turns it off.
        return () -> AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    @Override
    public void onItemClick(int position, PathSelectionListener pathSelectionListener) {
        // In selection mode a click toggles the item. When the last selection is removed, the
        // action mode finishes, which triggers onDestroyActionMode.
        if (selectionHelper.isActive()) {
            // The same delay value set on the adapter is also handed to pathSelectionListener.
            adapter.setDelay(300l);
            adapter.toggleSelection(position);
            pathSelectionListener.onPathChanged(adapter.isSelected(position), adapter.getDelay());
            if (adapter.getSelectedCount() == 0) {
                selectionHelper.getActionMode().finish();
                if (searchActive)
                    ToolbarTinter.tintToolbar(toolbar,
                            ContextCompat.getColor(getActivity(), R.color.secondary_text));
            } else {
                selectionHelper.getActionMode().invalidate();
            }
        } else {
            // Outside selection mode, an open search is reset before the host at this position of
            // hostItems is opened.
            if (searchActive)
                resetSearch();
            KnownHostsAdapter.HostEntry entry = this.hostItems.get(position);
            if (controller != null) {
                controller.openKnownHost(entry.host);
            }
        }
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener pathSelectionListener) {
        // A long click behaves as a context click with no point.
        return onItemContextClick(position, null, pathSelectionListener);
    }

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener pathSelectionListener) {
        adapter.setDelay(300l);
        // The first context click selects the item before starting the action mode, so
        // onPrepareActionMode already sees one selection; later context clicks toggle like normal
        // clicks.
        if (!selectionHelper.isActive()) {
            adapter.toggleSelection(position);
            pathSelectionListener.onPathChanged(adapter.isSelected(position), adapter.getDelay());
            selectionHelper.start((AppCompatActivity) getActivity(), this);
        } else {
            onItemClick(position, pathSelectionListener);
        }
        return true;
    }

    private KnownHostsAdapter.HostEntry createItem(final KnownHost knownHost) {
        StringBuilder alias = new StringBuilder();
        // Reduces the stored host to a bare address for alias matching: "[fe80::1]:2222" becomes
        // "fe80::1" and "example.com:22" becomes "example.com". A value with two or more colons
        // and no brackets, or with no colon at all, matches neither branch and stays unchanged.
        String strHost = knownHost.getHost().replaceFirst("^\\[(.*)\\].*$|^([^:]*):[^:]*$", "$1$2");
        // Collects the aliases of every saved host whose address equals strHost, joined with ", ".
        // After the first alias, empty aliases are skipped.
        for (Host host : hosts) {
            if (strHost.equals(host.getHost())) {
                if (alias.length() == 0) {
                    alias.append(host.getAlias());
                } else {
                    if (!TextUtils.isEmpty(host.getAlias())) {
                        alias.append(", ");
                        alias.append(host.getAlias());
                    }
                }
            }
        }
        return new KnownHostsAdapter.HostEntry(knownHost, alias.toString());
    }

    public int getContextMenuId() {
        return R.menu.known_hosts_contextual_menu;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Selection mode is tracked for analytics each time the action mode is created.
        AnalyticsTracker.getInstance().trackSelectionModeStarted(AvoAnalytics.AppSection.KNOWN_HOSTS);
        return selectionHelper.onMenuCreated(mode, menu, getContextMenuId());
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selections = adapter.getSelectedPositions();
        // Add-to-host is offered only when exactly one item is selected and that known host is not
        // already among the saved hosts.
        if ( selections.size() == 1
                && !hostItems.get(selections.get(0)).host.getIsInHosts()) {
            menu.findItem(R.id.add_to_host).setVisible(true);
        } else {
            menu.findItem(R.id.add_to_host).setVisible(false);
        }
        // The title shows how many items are selected.
        mode.setTitle(getString(R.string.d_selected, selections.size()));
        ThemeUtils.setMenuIconsColorForTheme(menu, true);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_to_host:
                // Only the first selected position is used; onPrepareActionMode shows this item
                // only when exactly one item is selected.
                int position = adapter.getSelectedPositions().get(0);
                String connectionString = hostItems.get(position).host.getHost();
                // Split off an optional port and strip IPv6 brackets from the address
                String[] splitted;
                // "[fe80::1]:2222" gives {"fe80::1", "2222"} and "[fe80::1]" gives {"fe80::1",
                // ""}. A value with several colons and no brackets, such as "fe80::1", stays
                // whole, while "example.com:22" splits into {"example.com", "22"}.
                if (connectionString.startsWith("[") && connectionString.contains("]")) {
                    int end = connectionString.indexOf("]");
                    splitted = new String[]{connectionString.substring(1, end),
                            connectionString.substring(end + 1).replaceFirst("^:", "")};
                } else if (connectionString.indexOf(':') != connectionString.lastIndexOf(':')) {
                    splitted = new String[]{connectionString};
                } else {
                    splitted = connectionString.split(":");
                }
                // Brackets are removed from the address part as well, which covers forms that
                // skipped the bracket branch, such as a "[" with no closing "]".
                splitted[0] = splitted[0].replace("[", "");
                splitted[0] = splitted[0].replace("]", "");
                Host host;
                if (splitted.length > 1) {
                    // An empty port, as from "[fe80::1]", creates a host without SSH properties. A
                    // port that is not a decimal integer makes Integer.parseInt throw
                    // NumberFormatException.
                    if (!TextUtils.isEmpty(splitted[1])) {
                        int port = Integer.parseInt(splitted[1]);
                        SshProperties sshProperties = new SshProperties(port,
                                null, null, null, null, null, null);
                        host = new Host(splitted[0], null, sshProperties);
                    } else {
                        host = new Host(splitted[0]);
                    }
                } else {
                    host = new Host(splitted[0]);
                }
                host.setId(-1);

                controller.openConnection(host);
                break;
            case R.id.delete:
                deleteSelected();
                break;
            default:
                return false;
        }
        // Both handled actions end the action mode; an unhandled item returns false and leaves it
        // open.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectionHelper.stop();
        if (searchActive)
            ToolbarTinter.tintToolbar(toolbar,
                    ContextCompat.getColor(getActivity(), R.color.secondary_text));
        // Clears any selection still present when the mode closes, so no item stays marked once
        // selection mode has ended.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the column controller attached in onCreateView, once the view is gone.
        itemDecoration.detach();
        super.onDestroyView();
    }
}
