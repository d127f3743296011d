/*
 * Keeps one flat list, items, of group rows followed by host rows for the opened group. openGroup
 * rebuilds it from the group and host adapters, and ItemsAdapter shows it by position. The
 * selection positions, the action mode and the search query all index or filter that list, so
 * every rebuild clears the selection and ends the mode. Setting a HostActionHandler turns on the
 * options menu, multi-selection, the add buttons and the contextual actions; without one, the list
 * only opens groups.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.history.ActionModeController;
import com.server.auditor.ssh.client.holders.BaseViewHolder;
import com.server.auditor.ssh.client.holders.CheckableViewHolder;
import com.server.auditor.ssh.client.holders.HostViewHolder;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.ui.groups.GroupCreateFragment;
import com.server.auditor.ssh.client.ui.hosts.HostCreateFragment;
import com.server.auditor.ssh.client.ui.local.LocalCreateFragment;
import com.server.auditor.ssh.client.utils.SearchViewController;
import com.server.auditor.ssh.client.utils.connection.SelectionTracker;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;
import com.server.auditor.ssh.client.utils.sort.SortHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The hosts screen: the groups and hosts inside the opened group (the top level when none), in the
 * order HostsSortHelper keeps. A tap opens a group or connects to a host; the row's check or a long
 * press selects rows in an action mode, whose items edit, duplicate or delete them through the
 * host and group handlers. A screen with an options menu (getMenuResId) may search the opened
 * group's rows by title, alias or address; the drawer's list also sorts them.
 */
public class BucketListFragment extends Fragment implements CountProvider, GroupItemListener,
        ActionMode.Callback {

    /**
     * Passed to HostViewHolder; this list always passes Default.
     */
    public enum SelectionMode {
        Default, SFTP
    }

    /**
     * What a picker chooses a host for; each needs an SSH connection.
     */
    public enum ListType {
        PortForwarding, SFTP, PortKnocking
    }

    /**
     * Rows in display order, groups first and then hosts. These positions are the ones the adapter
     * and selectionTracker use.
     */
    protected final List<PathContainer> items = new ArrayList<>();
    protected final GroupDBAdapter groupDBAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();
    /**
     * Null means the top level. It is also kept while the view does not exist, so onResume can
     * open it later.
     */
    protected Long openedGroupId;
    /**
     * A row drawn as active in addition to the selected ones, compared with equals when rows are
     * bound.
     */
    protected PathContainer selectedEntry;
    protected RecyclerView recyclerView;
    protected final SelectionTracker selectionTracker = new SelectionTracker();
    protected final ActionModeController actionModeHelper = new ActionModeController();
    protected MenuItem searchMenuItem;
    protected final ListController listController = new ListController();
    protected final ScrollHelper scrollHelper = new ScrollHelper();
    private MenuItem actionButton;
    private MenuItem floatingMenu;
    /**
     * Kept lower-cased in the English locale; empty means no filter.
     */
    private String query = "";

    private HostActionHandler hostActionHandler;
    private GroupSelectionHandler groupSelectionHandler;
    /**
     * Non-null makes the list a picker that keeps only hosts with SSH settings.
     */
    private ListType pickerType;
    private final List<Host> excludedHosts = new ArrayList<>();
    private SortHelper sortHelper;

    /** Makes this the drawer's hosts list: it offers search and sort, and selects several rows. */
    public void setHostActionHandler(HostActionHandler hostActionHandler) {
        // Must be called before onCreateView for the add buttons to appear, since
        // setupActionButtons checks the handler there.
        this.hostActionHandler = hostActionHandler;
        setHasOptionsMenu(true);
        selectionTracker.setSelectionEnabled(true);
    }

    public void setGroupSelectionHandler(GroupSelectionHandler groupSelectionHandler) {
        this.groupSelectionHandler = groupSelectionHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        // This layout manager forwards every completed layout to scrollHelper, which passes it on
        // to any LayoutListener.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                scrollHelper.onLayoutCompleted(this);
            }
        });
        recyclerView.setAdapter(new ItemsAdapter());
        // Must follow setAdapter, since it reads the adapter just set.
        selectionTracker.setAdapter(recyclerView.getAdapter());
        setupActionButtons();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from the database on every resume, so rows edited on other screens show up. It
        // also opens a group that reload remembered before the view existed.
        openGroup(openedGroupId);
        if (getActivity() != null) {
            getActivity().setTitle(getTitleResId());
        }
    }

    protected int getLayoutResId() {
        return R.layout.bucket_list_fragment;
    }

    /**
     * The hosts screen's add menu (the list the drawer hands a host handler): a new host, group or
     * local terminal in the opened group.
     */
    protected void setupActionButtons() {
        // The add menu is looked up in the activity's layout, not this fragment's view. With no
        // handler or no such view, the menu is left as it is.
        FloatingActionMenu menu = getActivity().findViewById(R.id.floating_action_menu);
        if (hostActionHandler == null || menu == null) {
            return;
        }
        // Buttons are cleared first because this runs on each onCreateView and would otherwise add
        // them again.
        menu.removeAllMenuButtons();
        addMenuButton(menu, R.id.new_host_floating_mini_button, R.string.new_host_menu_item,
                () -> HostCreateFragment.newInstance(openedGroupId));
        addMenuButton(menu, View.NO_ID, R.string.create_new_group, () -> GroupCreateFragment.newInstance(openedGroupId));
        addMenuButton(menu, View.NO_ID, R.string.create_new_local, () -> LocalCreateFragment.newInstance(openedGroupId));
        menu.showMenuButton(false);
    }

    private void addMenuButton(FloatingActionMenu menu, int id, int labelRes, Supplier<Fragment> editor) {
        FloatingActionButton item = new FloatingActionButton(getActivity());
        item.setId(id);
        item.setButtonSize(FloatingActionButton.SIZE_MINI);
        item.setImageResource(R.drawable.fab_add);
        item.setLabelText(getString(labelRes));
        item.setOnClickListener(v -> {
            menu.close(false);
            // The editor replaces content_frame and goes on the back stack, so Back returns to
            // this list.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, editor.get())
                    .addToBackStack(null).commit();
        });
        menu.addMenuButton(item);
    }

    public int getTitleResId() {
        return R.string.hosts_title;
    }

    @Override
    public int getCount() {
        return R.string.hosts_title;
    }

    /**
     * Makes this list a picker: it then lists only the hosts that have SSH settings.
     */
    public void setType(ListType pickerType) {
        this.pickerType = pickerType;
    }

    /**
     * The hosts kept out of the list, such as those a chain already holds.
     */
    public void setHosts(List<Host> hosts) {
        excludedHosts.clear();
        excludedHosts.addAll(hosts);
    }

    public Long getCurrentGroupId() {
        return openedGroupId;
    }

    public void setCurrentGroupId(Long groupId) {
        reload(groupId);
    }

    /**
     * Opens the given group (null for the top level) once the list exists; before that it is only
     * remembered.
     */
    public void reload(Long groupId) {
        // Before onCreateView there is no list to fill, and onResume later calls openGroup with
        // the remembered id.
        if (recyclerView == null) {
            openedGroupId = groupId;
        } else {
            openGroup(groupId);
        }
    }

    /**
     * Fills the list with the groups, then the hosts, that the given group holds directly.
     */
    public void openGroup(Long groupId) {
        openedGroupId = groupId;
        // Positions change with the group, so a selection does not carry over.
        actionModeHelper.finish();
        selectionTracker.clearSelection();
        items.clear();
        // Top-level groups are those with a NULL parent; otherwise the adapter gives the children
        // of the opened group.
        List<GroupDBModel> groups = groupId == null
                ? groupDBAdapter.getItemList("parent_group_id IS NULL")
                : groupDBAdapter.getItemsListByGroupId(groupId);
        List<GroupDBModel> shownGroups = filterGroups(groups, groupId);
        HostsSortHelper.sortGroups(shownGroups);
        for (GroupDBModel group : shownGroups) {
            // Groups are filtered by title only, so a group that holds matching hosts is hidden
            // unless its own title matches.
            if (matchesQuery(group.getTitle())) {
                items.add(new GroupContainer(group));
            }
        }
        // All hosts are loaded, then only those directly in the opened group are kept. With
        // groupId 5, a host whose group id is 5 stays, but one in a subgroup of 5 does not. At the
        // top level, only hosts with no group stay.
        List<Host> hosts = new ArrayList<>(getInitialHosts());
        HostsSortHelper.sortHosts(hosts);
        for (Host host : hosts) {
            GroupDBModel group = host.getGroup();
            if ((groupId == null ? group == null : group != null && group.getIdInDatabase() == groupId)
                    && (matchesQuery(host.getAlias()) || matchesQuery(host.getHost()))) {
                items.add(new HostItem(host));
            }
        }
        // The adapter is only notified once the list exists, so openGroup also works before
        // onCreateView.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        refreshViews();
    }

    /** The options menu's action item, or null. */
    public MenuItem getActionButton() {
        return actionButton;
    }

    /** The options menu's add item, or null. */
    public MenuItem getFloatingMenu() {
        return floatingMenu;
    }

    /** Called once the options menu's items are in place. */
    public void initViews() {
        refreshViews();
    }

    /** Brings the menu items in line with the list's rows. */
    public void refreshViews() {
        updateListState();
    }

    /**
     * Search is offered only while there is something to search; true when the list has rows or
     * a query filters them.
     */
    protected boolean updateListState() {
        // Search stays visible while a query is set even if it matches nothing, so the user can
        // still clear it.
        boolean hasRows = !items.isEmpty() || !query.isEmpty();
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(hasRows);
        }
        return hasRows;
    }

    private boolean matchesQuery(String text) {
        // setQuery has already lower-cased the query, so only the text is lowered here. A null
        // title or alias never matches a non-empty query.
        return query.isEmpty() || (text != null && text.toLowerCase(Locale.ENGLISH).contains(query));
    }

    /**
     * Shows only the opened group's rows that hold the query, ignoring case; an empty query shows
     * them all.
     */
    private void setQuery(String query) {
        this.query = query == null ? "" : query.toLowerCase(Locale.ENGLISH);
        openGroup(openedGroupId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only a list with a host handler has a menu resource; the others add nothing.
        if (getMenuResId() != 0) {
            inflater.inflate(getMenuResId(), menu);
            searchMenuItem = menu.findItem(R.id.search);
            // The SearchViewController takes the appcompat MenuItemImpl; for any other item type,
            // no query listener is set.
            if (searchMenuItem instanceof MenuItemImpl) {
                SearchViewController searchViewController =
                        new SearchViewController(getActivity(), (MenuItemImpl) searchMenuItem);
                searchViewController.applyDefaultColors();
                searchViewController.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String text) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String text) {
                        // Every change to the text rebuilds the list from the database with the
                        // new query.
                        setQuery(text);
                        return true;
                    }
                });
            }
            if (hostActionHandler != null) {
                // Changing the sort type reopens the same group, which re-sorts its rows.
                sortHelper = new SortHelper(getActivity(), "hosts_sort_type", () -> openGroup(openedGroupId));
                sortHelper.inflateMenu(menu, inflater);
            }
            actionButton = menu.findItem(R.id.action_button);
            floatingMenu = menu.findItem(R.id.add);
            // Runs refreshViews now that searchMenuItem exists, so its visibility matches the
            // rows.
            initViews();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (sortHelper != null && item.getItemId() == R.id.sort_type) {
            sortHelper.showSortDialog(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes up to the parent of the opened group; false at the top level.
     */
    public boolean handleBackPressed() {
        if (openedGroupId == null) {
            return false;
        }
        // The parent is read from the database. If the opened group is no longer found, Back goes
        // to the top level.
        GroupDBModel opened = groupDBAdapter.getItemByLocalId(openedGroupId);
        openGroup(opened != null ? opened.getParentGroupId() : null);
        return true;
    }

    /**
     * Leaves out deleted groups (status 2).
     */
    protected List<GroupDBModel> filterGroups(List<GroupDBModel> groups, Long selectedGroupId) {
        List<GroupDBModel> result = new ArrayList<>();
        for (GroupDBModel group : groups) {
            if (group.getStatus() != 2) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * The list's host source; the base returns getHosts, and a subclass can supply another.
     */
    protected List<Host> getInitialHosts() {
        return getHosts();
    }

    protected List<Host> getHosts() {
        List<Host> hosts = new ArrayList<>();
        for (Host host : AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            // contains checks excludedHosts with Host.equals. In picker mode, a host without SSH
            // properties is left out.
            if (!excludedHosts.contains(host) && (pickerType == null || host.getSshProperties() != null)) {
                hosts.add(host);
            }
        }
        return hosts;
    }

    @Override
    public void onItemClick(int position, PathSelectionListener pathSelectionListener) {
        PathContainer item = items.get(position);
        // While rows are being selected, a tap toggles the row instead of opening a group or
        // connecting.
        if (actionModeHelper.isActive()) {
            toggleSelection(position, pathSelectionListener);
        } else if (item instanceof GroupContainer) {
            openGroup(((GroupContainer) item).getGroup().getIdInDatabase());
        } else if (hostActionHandler != null) {
            Host host = ((HostItem) item).getHost();
            hostActionHandler.connectTo(host, host.getId());
        }
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener pathSelectionListener) {
        // Long-press selection is only offered on a list with a host handler.
        if (hostActionHandler == null) return false;
        toggleSelection(position, pathSelectionListener);
        return true;
    }

    /** Selects or clears the row; the first selected row starts the action mode, the last cleared ends it. */
    private void toggleSelection(int position, PathSelectionListener listener) {
        selectionTracker.toggleSelection(position);
        // The toggle comes first, so the listener hears the row's new state.
        listener.onPathChanged(selectionTracker.isSelected(position), selectionTracker.getSelectedItemId());
        // When the mode is inactive the selection is empty, because onDestroyActionMode and
        // openGroup clear it, so this toggle has just selected the row.
        if (!actionModeHelper.isActive()) {
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        } else if (selectionTracker.getSelectedCount() == 0) {
            actionModeHelper.finish();
        } else {
            // invalidate runs onPrepareActionMode again, updating the count in the title and which
            // items show.
            actionModeHelper.getActionMode().invalidate();
        }
    }

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener pathSelectionListener) {
        // A context click, such as a mouse's secondary button, acts like a long press.
        return onItemLongClick(position, pathSelectionListener);
    }

    /** The options menu, holding the search item; 0 for none. */
    public int getMenuResId() {
        // Returns the grid menu only when a handler is set, in step with the setHasOptionsMenu
        // call in setHostActionHandler.
        return hostActionHandler != null ? R.menu.grid_menu : 0;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // 0 means no menu resource for a list without a handler.
        return actionModeHelper.onMenuCreated(mode, menu, hostActionHandler != null ? R.menu.hosts_contextual_menu : 0);
    }

    /** Edit shows for one row, duplicate for one host. */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (hostActionHandler == null) return false;
        List<Integer> selected = selectionTracker.getSelectedPositions();
        // With three rows selected, for example, the title is d_selected formatted with 3.
        mode.setTitle(getString(R.string.d_selected, selected.size()));
        menu.findItem(R.id.edit).setVisible(selected.size() == 1);
        // Duplicate is hidden for a single group, because it hands a host to handleConnection.
        menu.findItem(R.id.duplicate).setVisible(selected.size() == 1 && items.get(selected.get(0)) instanceof HostItem);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List<Integer> selected = selectionTracker.getSelectedPositions();
        if (hostActionHandler == null || selected.isEmpty()) return false;
        List<Long> hostIds = new ArrayList<>();
        List<Long> groupIds = new ArrayList<>();
        // Ids are split by row kind in selection order, so index 0 of each list belongs to the
        // first selected row of that kind.
        for (int position : selected) {
            PathContainer row = items.get(position);
            if (row instanceof HostItem) {
                hostIds.add(((HostItem) row).getHost().getId());
            } else {
                groupIds.add(((GroupContainer) row).getGroup().getIdInDatabase());
            }
        }
        // The ids and the first row are taken before mode.finish, which ends in
        // onDestroyActionMode clearing the tracker's selection.
        PathContainer first = items.get(selected.get(0));
        mode.finish();
        switch (item.getItemId()) {
            case R.id.edit:
                // Edit is only shown for one row, so the first row is the only one, and its id
                // sits at index 0 of its kind's list.
                if (first instanceof HostItem) {
                    hostActionHandler.onIdSelected(hostIds.get(0));
                } else if (groupSelectionHandler != null) {
                    groupSelectionHandler.onIdSelected(groupIds.get(0));
                }
                return true;
            case R.id.duplicate:
                hostActionHandler.handleConnection(((HostItem) first).getHost());
                return true;
            case R.id.delete:
                // Groups go to the group handler at once. Hosts go to the host handler as an array
                // of ids only after the dialog's OK.
                if (!groupIds.isEmpty() && groupSelectionHandler != null) {
                    groupSelectionHandler.onIdsSelected(groupIds.stream().mapToLong(Long::longValue).toArray());
                }
                if (!hostIds.isEmpty()) {
                    new AlertDialogs(new AlertDialog.Builder(getActivity())).removeHosts()
                            .setPositiveButton(R.string.ok, (dialog, which) ->
                                    hostActionHandler.onIdsSelected(hostIds.stream().mapToLong(Long::longValue).toArray()))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs when the mode ends, for example after mode.finish in onActionItemClicked, so no row
        // stays selected without a mode.
        actionModeHelper.stop();
        selectionTracker.clearSelection();
    }

    /** Search mode of the list: leaving it shows the opened group's rows unfiltered again. */
    protected class ListController {
        public void setSearchMode(boolean searchMode) {
            // Leaving search with an empty query needs no rebuild; a non-empty one reopens the
            // group unfiltered.
            if (!searchMode && !query.isEmpty()) {
                setQuery("");
            }
        }
    }

    /** Told after a layout pass of the list, when its rows have their places. */
    public interface LayoutListener {
        void onLayoutCompleted(LinearLayoutManager layoutManager);
    }

    /** Hands the list's layout manager to a listener after each layout pass. */
    protected class ScrollHelper {
        private LayoutListener layoutListener;

        public void setLayoutListener(LayoutListener layoutListener) {
            this.layoutListener = layoutListener;
        }

        public LinearLayoutManager getLayoutManager() {
            // The cast holds because onCreateView sets a LinearLayoutManager; this needs the view
            // to exist.
            return (LinearLayoutManager) recyclerView.getLayoutManager();
        }

        void onLayoutCompleted(LinearLayoutManager layoutManager) {
            if (layoutListener != null) {
                layoutListener.onLayoutCompleted(layoutManager);
            }
        }
    }

    private class ItemsAdapter extends RecyclerView.Adapter<BaseViewHolder<PathContainer>> {

        @Override
        public int getItemViewType(int position) {
            // The view type comes from the row, and onCreateViewHolder picks the holder from it:
            // the host type gets a HostViewHolder, any other type a GroupViewHolder.
            return items.get(position).getViewType();
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public BaseViewHolder<PathContainer> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Both kinds of row share the host_item layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.host_item, parent, false);
            BaseViewHolder<?> holder = viewType == ListItemType.Companion.getHostViewType()
                    ? new HostViewHolder(view, BucketListFragment.this, SelectionMode.Default, false)
                    : new GroupViewHolder(view, BucketListFragment.this);
            return (BaseViewHolder<PathContainer>) holder;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder<PathContainer> holder, int position) {
            // A row shows as active if the tracker has it selected or it equals selectedEntry.
            holder.bind(items.get(position), selectionTracker.isSelected(position)
                    || items.get(position).equals(selectedEntry));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * A group row: its title, and how many hosts it holds.
     */
    private static class GroupViewHolder extends CheckableViewHolder<GroupContainer> {

        GroupViewHolder(View itemView, GroupItemListener listener) {
            super(itemView, listener);
        }

        @Override
        protected void bindContent(GroupContainer item, boolean active) {
            GroupDBModel group = item.getGroup();
            ((TextView) itemView.findViewById(IdResources.header_text)).setText(group.getTitle());
            // Each bind runs a database count of the hosts in this group that are not marked
            // deleted.
            int count = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsCountWhichNotDeleted(group.getIdInDatabase());
            ((TextView) itemView.findViewById(IdResources.footer_text)).setText(
                    itemView.getResources().getQuantityString(R.plurals.hosts_count, count, count));
            // Group rows hide the progress view. The extra info area is made INVISIBLE rather than
            // GONE, so it still takes its space and group rows line up with host rows.
            itemView.findViewById(IdResources.gridProgressView).setVisibility(View.GONE);
            itemView.findViewById(IdResources.additional_clickable_info).setVisibility(View.INVISIBLE);
        }
    }
}
