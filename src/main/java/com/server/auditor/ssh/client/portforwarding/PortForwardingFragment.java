/*
 * Shows the saved port forwarding rules as a list split into active and inactive sections, with
 * live search, multi-row selection actions, pull-to-refresh sync and a button that opens the
 * new-rule editor. reloadRules reads every rule into rules, filterItems narrows them by the
 * current query, and setRules rebuilds items with section headers. The adapter holds that same
 * items list, so adapter positions index straight into it. Connect, edit and delete are handed to
 * the PfListener set through setPfListener. The event bus is registered only between onResume and
 * onPause, so hotkey and session-service events arrive only in that window.
 */
package com.server.auditor.ssh.client.portforwarding;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.fragments.hostngroups.GridSpacingDecoration;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.navigation.HotkeyHandler;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ui.BooleanFlag;
import com.server.auditor.ssh.client.ui.EmptyHintPresenter;
import com.server.auditor.ssh.client.ui.GridColumnController;
import com.server.auditor.ssh.client.ui.portforwarding.RuleEditFragment;
import com.server.auditor.ssh.client.history.ActionModeController;
import com.server.auditor.ssh.client.portforwarding.PortForwardingRulesAdapter.RuleItem;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.SearchViewController;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarTinter;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import org.greenrobot.eventbus.Subscribe;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PortForwardingFragment extends Fragment implements CountProvider, ActionMode.Callback,
        PortForwardingRulesAdapter.RuleListener {

    private Toolbar toolbar;
    private MultiSwipeRefreshLayout refreshLayout;
    /**
     * Attached to the recycler in onCreateView and detached in onDestroyView.
     */
    private GridColumnController hostsHelper = new GridColumnController();
    private PFRulesDBAdapter rulesDbAdapter = AdapterRegistry.getInstance().getPFRulesDBAdapter();
    /**
     * Displayed rows, header rows included; the adapter gets this exact instance in setupRecycler.
     */
    protected List<RuleItem> items = new ArrayList<>();
    /**
     * Unfiltered rules from the last reloadRules; every search reads from here, not from items.
     */
    protected List<PFRuleViewItem> rules = new ArrayList<>();
    protected PortForwardingRulesAdapter adapter;
    protected FloatingActionButton fab;
    protected ActionModeController actionModeHelper = new ActionModeController();
    private MenuItemImpl searchItem;

    private RecyclerView recyclerView;

    /**
     * Kept so that reloadRules can apply the current search again after the data changes; the
     * search collapse handler resets it to the empty string.
     */
    private String query = "";
    private PfListener pfListener;
    /**
     * While true, reloadRules leaves the options menu alone instead of invalidating it.
     */
    private boolean searchActive = false;
    private EmptyHintPresenter emptyView = new EmptyHintPresenter();
    private String activeTitle;
    private String inactiveTitle;

    /**
     * Collapse and expand mirror each other: the tint, FAB visibility and searchActive flip, and a
     * BooleanFlag goes out on the bus carrying true on collapse and false on expand.
     */
    private MenuItem.OnActionExpandListener createExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ToolbarTinter.tintToolbar(
                        toolbar,
                        ThemeUtils.resolveThemeAttribute(getContext(), R.attr.toolbarElementColor));
                emptyView.updateVisibility(items.size() == 0, null);
                fab.show(true);

                query = "";
                searchActive = false;
                EventBusHolder.getEventBus().post(new BooleanFlag(true));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (TermiusStorage.getInstance().getThemeId() == 0) {
                    ToolbarTinter.tintToolbar(toolbar, getResources().getColor(R.color.black_alpha_100));
                } else {
                    ToolbarTinter.tintToolbar(toolbar, getResources().getColor(R.color.white));
                }
                fab.hide(true);

                searchActive = true;
                EventBusHolder.getEventBus().post(new BooleanFlag(false));
                return true;
            }
        };
    }

    /**
     * Both typing and submitting go through applyQuery, so the list filters on every keystroke.
     */
    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return true;
            }
        };
    }

    private void showNewRuleScreen() {
        AvoAnalytics.trackNewPortForwardingRuleButtonPressed();
        showFragment(RuleEditFragment.newInstance(null));
    }

    private void applyQuery(String newText) {
        query = newText;
        filterItems(query);
    }

    /**
     * Lower-casing with Locale.ENGLISH keeps matching case-insensitive whatever the device locale.
     * The rebuilt items then decide whether the empty hint shows.
     */
    private void filterItems(String query) {
        setRules(findMatchingRules(query.toLowerCase(Locale.ENGLISH)));
        emptyView.updateVisibility(items.size() == 0, query);
    }

    /**
     * An empty query returns a copy of every rule. Otherwise the query is split on whitespace, and
     * a rule is kept if any token occurs in its lower-cased URI, description or host. Tokens are
     * OR-ed, and the output is ordered by token first. Example: for "db web", rules matching "db"
     * come first, then rules matching only "web". A leading space yields an empty first token,
     * which every non-null field contains. A rule whose three fields are all null never matches a
     * non-empty query.
     */
    protected List<PFRuleViewItem> findMatchingRules(String rawQuery) {
        List<PFRuleViewItem> matchingItems = new ArrayList<>(rules.size());

        if (rawQuery.isEmpty()) {
            matchingItems.addAll(rules);
        } else {
            String[] searchFilterTokens = rawQuery.split("\\s+");

            for (String token : searchFilterTokens) {
                for (PFRuleViewItem item : rules) {

                    URI uri = item.getUri();
                    if (uri != null) {
                        String uriString = uri.toString().toLowerCase(Locale.ENGLISH);
                        // The contains check relies on PFRuleViewItem.equals, so a rule matched by
                        // several fields or tokens is added once.
                        if (uriString.contains(token) && !matchingItems.contains(item)) {
                            matchingItems.add(item);
                        }
                    }
                    String description = item.getDescription();
                    if (description != null) {
                        String descrLowerCase = description.toLowerCase(Locale.ENGLISH);
                        if (descrLowerCase.contains(token) && !matchingItems.contains(item)) {
                            matchingItems.add(item);
                        }
                    }
                    String host = item.getHost();
                    if (host != null) {
                        String hostTitle = host.toLowerCase(Locale.ENGLISH);
                        if (hostTitle.contains(token) && !matchingItems.contains(item)) {
                            matchingItems.add(item);
                        }
                    }
                }
            }
        }

        return matchingItems;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                editSelected();
                break;
            case R.id.delete:
                deleteSelected();
                break;
            case R.id.connect:
                // Connect acts on the first selected position only.
                List<Integer> idsconnect = adapter.getSelectedPositions();
                PFRuleViewItem rule = items.get(idsconnect.get(0)).rule;
                pfListener.connectRule(rule, rule.getId());
                break;
            case R.id.close:
                // Close disconnects the port forwarding session of each selected row, looked up by
                // rule id.
                for (int i : adapter.getSelectedPositions()) {
                    PFRuleViewItem r = items.get(i).rule;
                    SessionManager.getInstance().disconnectPFSession(r.getId());
                }
                break;
            default:
                return false;
        }
        mode.finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The toolbar is looked up in the activity, so the activity layout must already hold
        // R.id.toolbar when this runs.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        AnalyticsTracker.getInstance().trackSelectionModeStarted(AvoAnalytics.AppSection.PORT_FORWARDING);
        // The FAB is hidden only if the helper accepted the menu; onDestroyActionMode shows it
        // again.
        boolean created = actionModeHelper.onMenuCreated(mode, menu, getMenuRes());
        if (created) {
            fab.hide(true);
        }
        return created;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);

            // The search item drives filtering through the expand and query listeners built above.
            searchItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchItem != null) {
                SearchViewController controller = new SearchViewController(getActivity(), searchItem);
                controller.applyDefaultColors();
                controller.setOnActionExpandListener(createExpandListener());
                controller.setOnQueryTextListener(createQueryListener());
            }
            ThemeUtils.setMenuIconsColorForTheme(menu, false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.grid_view_layout, container, false);

        // The recycler layout is inflated into the content_frame of the grid layout, and the
        // empty-hint layout goes inside that.
        View emptyViewLayout = inflater.inflate(R.layout.swipable_recycler_fragment,
                (FrameLayout) view.findViewById(R.id.content_frame));

        ViewGroup emptyViewContainer = (ViewGroup) emptyViewLayout.findViewById(R.id.empty_view_container);
        // Without a container, the empty hint is never bound; updateVisibility calls still happen
        // later.
        if (this.getEmptyLayout() != 0 && emptyViewContainer != null) {
            View emptyView = inflater.inflate(this.getEmptyLayout(), emptyViewContainer);
            this.emptyView.bindViews(emptyView);
            this.emptyView.setEmptyHintTextRes(R.string.empty_hint_pfrules);
            this.emptyView.setSearchHintView((TextView) view.findViewById(R.id.search_hint));
        }

        // setupRecycler must come first because hostsHelper.attach needs recyclerView. setupFab
        // calls updateEmptyHint, which relies on the emptyView bound above.
        setupRecycler(view);
        setupFab();

        refreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Only a swipe over the recycler starts a refresh.
        refreshLayout.setSwipeableChildren(R.id.recycler_view);
        refreshLayout.setOnRefreshListener(createRefreshListener());

        hostsHelper.attach(getActivity(), recyclerView);

        // Sync state, not the refresh listener, drives the spinner; a null value counts as not
        // refreshing. The fragment is the lifecycle owner, so the observer goes away with it.
        TermiusStorage.getInstance().getSyncInProgressState().observe(this, isRefreshing -> {
            refreshLayout.setRefreshing(isRefreshing != null && isRefreshing);
        });

        return view;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeHelper.stop();
        fab.show(true);

        // A full notify redraws every row so that no selection highlight is left behind.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        hostsHelper.detach();
        super.onDestroyView();
    }

    @Subscribe
    public void onNewItemEvent(HotkeyHandler.HotkeyEvent event) {
        showNewRuleScreen();
        EventBusHolder.getEventBus().post(
                new SshNavigationDrawerActivity.HotkeysToastEvent(getString(R.string.hotkey_new_rule_toast)));
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume, so events are not delivered while paused.
        EventBusHolder.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // A header row can be selected, and then .rule is null; a lone header gets no individual
        // actions, and among several rows a header hides connect and close.
        List<Integer> ids = adapter.getSelectedPositions();
        mode.setTitle(getString(R.string.d_selected, ids.size()));

        // Default: the individual group shows only for exactly one selected row. The branches
        // below may override it.
        menu.setGroupVisible(R.id.menu_group_individual, ids.size() == 1);
        if (ids.size() == 1 && items.get(ids.get(0)).rule == null) {
            menu.setGroupVisible(R.id.menu_group_individual, false);
            menu.findItem(R.id.connect).setVisible(false);
            menu.findItem(R.id.close).setVisible(false);
            menu.findItem(R.id.edit).setVisible(false);
        } else if (ids.size() == 1) {
            if (ids.get(0) >= 0 && ids.get(0)
                    < adapter.getItemCount()) {
                boolean active = true;
                for (Integer item : ids) {
                    active = active && items.get(item).rule.isActive();
                }
                menu.setGroupVisible(R.id.menu_group_individual, active);
                menu.findItem(R.id.close).setVisible(active);
            }
            boolean active = items.get(ids.get(0)).rule.isActive();
            menu.setGroupVisible(R.id.menu_group_individual, true);
            menu.findItem(R.id.connect).setVisible(!active);
            menu.findItem(R.id.close).setVisible(active);
            menu.findItem(R.id.edit).setVisible(true);
        } else {
            // Several rows: active stays true only if every row is an active rule. inactive turns
            // true if any row is a header or an active rule. So connect shows only when every
            // selected row is an inactive rule. Example: one active and one inactive rule give
            // active false and inactive true, so neither connect nor close shows.
            if (ids.get(0) >= 0 && ids.get(0)
                    < adapter.getItemCount()) {
                boolean active = true;
                boolean inactive = false;
                for (Integer item : ids) {
                    PFRuleViewItem rule = items.get(item).rule;
                    active = active && rule != null && rule.isActive();
                    inactive = inactive || rule == null || rule.isActive();
                }
                menu.setGroupVisible(R.id.menu_group_individual, active);
                menu.findItem(R.id.connect).setVisible(!inactive);
                menu.findItem(R.id.close).setVisible(active);
            }
            // Edit needs exactly one row, as editSelected requires.
            menu.findItem(R.id.edit).setVisible(false);
        }
        ThemeUtils.setMenuIconsColorForTheme(menu, true);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.search) != null) {
            // Search shows only when the list has rows; reloadRules invalidates the menu so that
            // this runs again.
            menu.findItem(R.id.search).setVisible(items.size() > 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHolder.getEventBus().register(this);

        // Reloading here picks up rules and sessions that changed while the fragment was paused.
        reloadRules();
    }

    @Subscribe
    public void onSessionStorageServiceConnected(SessionManager.OnSessionStorageServiceConnectedEvent event) {
        reloadRules();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (refreshLayout != null) {
            // Pull-to-refresh is enabled only when sync is enabled.
            if (!TermiusStorage.getInstance().isSyncEnabled()) {
                refreshLayout.setEnabled(false);
            } else {
                refreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * Builds one slot per selected position, preset to -1; header rows keep -1. If any shared rule
     * is selected while the user is not the team owner, nothing is deleted and an alert is shown.
     * Otherwise the whole array, -1 slots included, goes to pfListener.deleteRules. The list
     * reloads in both cases.
     */
    public void deleteSelected() {
        List<Integer> idsDelete = adapter.getSelectedPositions();
        if (idsDelete.size() == 0) return;

        // Sets to zero the adapter timeout that is handed to path listeners on selection changes.
        adapter.setTimeout(0);
        long[] ids = new long[idsDelete.size()];

        boolean forbiddenToDeleteElement = false;

        for (int i = 0; i < idsDelete.size(); i++) {
            ids[i] = -1;

            int id = idsDelete.get(i);
            if (items.get(id).getViewType() == RuleItem.TYPE_ITEM) {
                if (items.get(id).rule.isShared() && !TermiusStorage.getInstance().isTeamOwner()) {
                    forbiddenToDeleteElement = true;
                    continue;
                }

                ids[i] = items.get(id).rule.getId();
            }
        }

        if (forbiddenToDeleteElement) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.delete_shared_item_alert_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            pfListener.deleteRules(ids);
        }

        reloadRules();
    }

    /**
     * Acts only when exactly one row is selected and that row is a rule, not a header. The long id
     * is narrowed to int for editRule.
     */
    public void editSelected() {
        List<Integer> ids = adapter.getSelectedPositions();
        if (ids == null || ids.size() != 1) return;
        RuleItem item = items.get(ids.get(0));
        if (item.getViewType() == RuleItem.TYPE_ITEM) {
            pfListener.editRule((int) item.rule.getId());
        }
    }

    /**
     * Starts a full sync only; the spinner follows the sync-state observer set up in onCreateView.
     */
    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return () -> {
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        };
    }

    /**
     * Empties and hides the activity's floating action menu, then turns the activity's single FAB
     * into the add-rule button.
     */
    protected void setupFab() {
        FloatingActionMenu actionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (actionMenu != null) {
            actionMenu.removeAllMenuButtons();
            actionMenu.hideMenuButton(false);
        }

        fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.setOnClickListener(view -> showNewRuleScreen());
            fab.setEnabled(true);
        }

        updateEmptyHint();
    }

    /**
     * Runs only when the FAB exists and is hidden. The FAB appears if at least one saved host is
     * not local. If it stays hidden, the empty hint switches to the no-hosts text.
     */
    protected void updateEmptyHint() {
        if (fab == null || !fab.isHidden()) return;

        for (Host host : AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            if (host.getType() != ConnectionType.local) {
                fab.show(false);
                break;
            }
        }

        if (!fab.isShown()) {
            emptyView.setEmptyHintTextRes(R.string.empty_hint_pfrules_no_hosts);
        }
    }

    /**
     * Called from onResume, the session-service event and deleteSelected. It passes the current
     * port forwarding session ids to the DB adapter and then applies the current query again,
     * which rebuilds items. The notify is skipped while the adapter is null, that is, before
     * onCreateView.
     */
    public void reloadRules() {
        rules.clear();
        rules.addAll(rulesDbAdapter.getItemsForBaseAdapter(
                SessionManager.getInstance().getPFSessionsIds()));

        filterItems(query);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (getActivity() != null && !searchActive) {
            getActivity().invalidateOptionsMenu();
        }
    }

    private void setupRecycler(final View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        // The titles must be read before any setRules call, because the section headers copy them.
        activeTitle = getString(R.string.active_pf_rules);
        inactiveTitle = getString(R.string.inactive_pf_rules);

        GridSpacingDecoration spacingDecoration = new GridSpacingDecoration(horizontalSpace, verticalSpace);
        recyclerView.addItemDecoration(spacingDecoration);

        // The adapter receives the same items list, so later changes to items only need a notify.
        adapter = new PortForwardingRulesAdapter(items, this);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * onItemClick checks for null, but the action-mode actions and deleteSelected call the
     * listener directly, so it must be set before those can run.
     */
    public void setPfListener(PfListener l) {
        this.pfListener = l;
    }

    @Override
    public void onItemClick(int position, PathSelectionListener pathListener) {
        if (actionModeHelper.isActive()) {
            adapter.setTimeout(300);
            adapter.toggleSelection(position);
            pathListener.onPathChanged(adapter.isSelected(position), adapter.getTimeout());
            if (adapter.getSelectedCount() == 0) {
                actionModeHelper.getActionMode().finish();
            } else {
                actionModeHelper.getActionMode().invalidate();
            }
        } else {
            RuleItem item = items.get(position);
            if (pfListener != null && item.getViewType() == RuleItem.TYPE_ITEM) {
                pfListener.connectRule(item.rule, item.rule.getId());
            }
        }
    }

    @Override
    public void onRuleRemoved(int position) {
        List<Integer> activePFs = SessionManager.getInstance().getPFSessionsIds();

        if (items.size() > position) {
            RuleItem item = items.get(position);
            if (item.rule == null) {
                return;
            }
            if (item.rule.isActive() && activePFs.contains((int) item.rule.getId())) {
                SessionManager.getInstance().getPFSessionById(item.rule.getId());

                SessionManager.getInstance().disconnectPFSession(item.rule.getId());
                // Any open selection is cleared and ended, because the row states are about to
                // change.
                if (actionModeHelper != null && actionModeHelper.isActive()) {
                    adapter.setTimeout(0);
                    adapter.clearSelection();
                    actionModeHelper.finish();
                }
            }
        }
    }

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener pathListener) {
        adapter.setTimeout(300);
        if (!actionModeHelper.isActive()) {
            adapter.toggleSelection(position);
            pathListener.onPathChanged(adapter.isSelected(position), adapter.getTimeout());
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        } else {
            onItemClick(position, pathListener);
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener pathListener) {
        return onItemContextClick(position, null, pathListener);
    }

    /**
     * Does not notify the adapter; reloadRules does that after calling through filterItems.
     */
    public void setRules(List<PFRuleViewItem> rules) {
        items.clear();
        addRulesWithHeaders(rules);
    }

    private int getEmptyLayout() {
        return R.layout.port_forwarding_empty_layout;
    }

    /**
     * Adds the active header before the first active rule and the inactive header before the first
     * inactive rule, each at most once, in input order. The grouping is only right if the input is
     * already ordered by active state. Example: active A, inactive B, active C gives active
     * header, A, inactive header, B, C, which puts C under the inactive header.
     */
    private void addRulesWithHeaders(List<PFRuleViewItem> rules) {
        RuleItem inactiveHeader = new RuleItem(inactiveTitle);
        RuleItem activeHeader = new RuleItem(activeTitle);

        for (PFRuleViewItem rule : rules) {
            if (rule.isActive()) {
                if (activeHeader != null) {
                    items.add(activeHeader);
                    activeHeader = null;
                }
            } else {
                if (inactiveHeader != null) {
                    items.add(inactiveHeader);
                    inactiveHeader = null;
                }
            }
            items.add(new RuleItem(rule));
        }
    }

    /**
     * Replaces content_frame and adds the change to the back stack, so Back returns to this list.
     */
    private void showFragment(Fragment f) {
        FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.replace(R.id.content_frame, f);
        tx.addToBackStack(null);
        tx.commit();
    }

    @Override
    public int getCount() {
        return R.string.port_forwarding;
    }

    /**
     * The contextual menu that actionModeHelper inflates in onCreateActionMode.
     */
    public int getMenuRes() {
        return R.menu.pfrules_contextual_menu;
    }
}
