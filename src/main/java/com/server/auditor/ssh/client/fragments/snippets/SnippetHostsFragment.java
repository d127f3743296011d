/*
 * Shows the host and group list from BucketListFragment, narrowed by getHosts, so the user can
 * pick targets for a snippet, and drives a bottom panel whose ViewSwitcher swaps between a restore
 * button and a run button. Taps go through the inherited selection tracker and action mode.
 * onPrepareActionMode labels the run button, and runSnippetOnSelected expands selected groups into
 * host ids, stores them in the static selectedHostIds and hands them to the
 * SnippetSelectionListener. The setters must run before onCreateView, which reads restoreButton's
 * parent, executionSwitch and actionModeListener; selectRunningHosts also needs snippetItem. On
 * the first resume, hosts already running this snippet are preselected.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItem;
import com.server.auditor.ssh.client.fragments.hostngroups.ListItemType;
import com.server.auditor.ssh.client.fragments.hostngroups.PathContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * UI for selection of hosts and groups to run snippet on
 */
public class SnippetHostsFragment extends BucketListFragment {

    /**
     * ids of hosts from the last confirmed selection
     */
    private static List<Long> selectedHostIds = new ArrayList<>();

    private SnippetItem snippetItem;

    private ViewSwitcher viewSwitcher;
    private Button runButton;
    private SnippetPagerFragment.SnippetSelectionListener selectionListener;
    private Button restoreButton;
    private ActionModeCallbacks actionModeListener;
    private SwitchCompat executionSwitch;
    /**
     * Limits selectRunningHosts to the first onResume of this instance.
     */
    private boolean firstResume = true;
    /**
     * Set by runSnippetOnSelected before it finishes action mode, so the onDestroyActionMode call
     * that follows leaves the bottom panel alone. Nothing in this class sets it back to false.
     */
    private boolean selectionConfirmed = false;


    public void setSnippetItem(SnippetItem snippetItem) {
        this.snippetItem = snippetItem;
    }

    public void setActionModeListener(ActionModeCallbacks actionModeListener) {
        this.actionModeListener = actionModeListener;
    }

    /**
     * Also replaces the buttons' click listeners, so after each call the shared buttons act on
     * this fragment. Must run before onCreateView, which takes restoreButton's parent as the
     * ViewSwitcher.
     */
    public void setButtons(Button runSnippet, Button restoreSelection) {
        this.runButton = runSnippet;
        this.restoreButton = restoreSelection;
        runButton.setOnClickListener(this::runSnippetOnSelected);
        restoreButton.setOnClickListener(this::restoreSelectedHosts);
    }

    public void setExecutionSwitch(SwitchCompat executionSwitch) {
        this.executionSwitch = executionSwitch;
    }

    public void setSelectionListener(SnippetPagerFragment.SnippetSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    protected List<Host> getHosts() {
        // Removes hosts from the inherited list in place. A host is kept when it is of type ssh or
        // none, has SSH properties and has mosh off. Any other host stays only if its group is set
        // and that group has an SSH config id, so a host of another type with no group is dropped.
        List<Host> hosts = super.getHosts();
        Iterator<Host> iterator = hosts.iterator();
        while (iterator.hasNext()) {
            Host h = iterator.next();
            if ((h.getType().equals(ConnectionType.ssh) ||
                    h.getType().equals(ConnectionType.none)) &&
                    h.getSshProperties() != null && !h.getSshProperties().isUseMosh()) {
                continue;
            }
            GroupDBModel groupDBModel = h.getGroup();
            if (groupDBModel == null) {
                iterator.remove();
                continue;
            }
            if (groupDBModel.getSshConfigId() == null) {
                iterator.remove();
            }
        }
        return hosts;
    }

    @Override
    protected boolean updateListState() {
        // The inherited update still runs, but this override always reports false to its caller.
        super.updateListState();
        return false;
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        // Hides the inherited action button on this page, if the base class has created one.
        if (getActionButton() != null) {
            getActionButton().setVisible(false);
        }
    }

    private void selectRunningHosts() {
        // Loads this snippet's snippet-host rows whose status is not 2; for snippet 5 the filter
        // reads "snippet_id=5 and status!=2". For each row, the host row in the list with the same
        // id is selected.
        List<SnippetHostDBModel> snippetHostDBModels = AdapterRegistry.getInstance().getSnippetHostDBAdapter()
                .getItemList(String.format("%s=%s and %s!=%s",
                        "snippet_id", snippetItem.getId(),
                        "status", 2));

        for (SnippetHostDBModel snippetHostDBModel : snippetHostDBModels) {
            for (int i = 0; i < items.size(); i++) {
                PathContainer item = items.get(i);
                if (item.getViewType() == ListItemType.Companion.getHostViewType()) {
                    HostItem hostItem = (HostItem) item;
                    if (hostItem.getHost().getId() == snippetHostDBModel.getHostId()) {
                        selectionTracker.toggleSelection(i);
                    }
                }
            }
        }

        // When the query returned rows, action mode is started if needed and the run button
        // replaces the restore button. getNextView returns the child that is not on screen.
        if (snippetHostDBModels.size() > 0) {
            if (!actionModeHelper.isActive()) {
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
            }
            selectionTracker.refreshSelection();
            if (viewSwitcher.getNextView() == runButton) {
                viewSwitcher.showNext();
            }
        }
    }

    private void showNextIfSelected() {
        // If the run button is already on screen, getNextView is the restore button and nothing
        // changes.
        if (selectionTracker.getSelectedCount() > 0) {
            if (viewSwitcher.getNextView() == runButton) {
                viewSwitcher.showNext();
            }
        }
    }

    /**
     * Deletes the id by value: the long argument is boxed to Long, so List.remove(Object) is
     * chosen rather than remove(int).
     */
    public static void removeRestoredHost(long id) {
        if (selectedHostIds.contains(id)) {
            selectedHostIds.remove(id);
        }
    }

    @Override
    public void onItemClick(int position, PathSelectionListener listener) {
        PathContainer container = items.get(position);
        // Outside action mode, a group row opens that group. Inside action mode, group rows are
        // toggled like hosts, so whole groups can be selected. A host tap always starts action
        // mode first.
        if (container.getViewType() == ListItemType.Companion.getGroupViewType()) {
            if (!actionModeHelper.isActive()) {
                long groupId = ((GroupContainer) container).getGroup().getIdInDatabase();
                openGroup(groupId);
            } else {
                onHostTapped(position, listener);
            }
        } else {
            if (!actionModeHelper.isActive()) {
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
            }
            onHostTapped(position, listener);
        }
    }

    private void onHostTapped(int position, PathSelectionListener listener) {
        selectionTracker.toggleSelection(position);
        showNextIfSelected();
        listener.onPathChanged(selectionTracker.isSelected(position), selectionTracker.getSelectedItemId());
        // Ends action mode when the last row is deselected; otherwise invalidate makes
        // onPrepareActionMode refresh the title and the run button text.
        if (selectionTracker.getSelectedCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    @Override
    public int getMenuResId() {
        return R.menu.grid_menu;
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener listener) {
        // A long press behaves exactly like a tap.
        onItemClick(position, listener);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Recolors the activity's tab layout and tells the pager fragment to show the run/restore
        // panel before the base class sets up the mode.
        TabLayout tabLayout = getActivity().findViewById(R.id.tabLayout);
        tabLayout.setSelectedTabIndicatorColor(ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.tabLayoutSelectedItemColor));
        tabLayout.setTabTextColors(ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.tabLayoutInactiveTitleColor), ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.tabLayoutSelectedItemColor));
        actionModeListener.onActionModeStart();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        int horizontalPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int verticalPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        // The bottom padding reads the same dimension as the top padding.
        int bottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, bottomPadding);
        selectionTracker.setSelectionEnabled(true);
        if (snippetItem != null) {
            // Requires executionSwitch to be set, since setExecutionSwitch is the only source of
            // that field.
            executionSwitch.setChecked(snippetItem.isCloseAfterRun());
        }
        // Requires setButtons to have run; the restore and run buttons share this ViewSwitcher as
        // their parent.
        viewSwitcher = (ViewSwitcher) restoreButton.getParent();

        // With a stored selection, the panel is shown after the list's pending work and the
        // restore button carries the count: 3 ids give 3 and the suffix "s", while 1 id gives an
        // empty suffix. Without a stored selection, the run button is shown instead.
        if (selectedHostIds.size() > 0) {
            recyclerView.post(() -> actionModeListener.onActionModeStart());
            String countSuffix = selectedHostIds.size() > 1 ? "s" : "";
            restoreButton.setText(getString(R.string.restore_previous_selection_count_host, selectedHostIds.size(), countSuffix));
        } else {
            if (viewSwitcher.getNextView() == runButton) {
                viewSwitcher.showNext();
            }
        }
        return view;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Restores the tab colors changed in onCreateActionMode and leaves search mode.
        super.onDestroyActionMode(mode);
        collapseSearchView();
        getActivity().findViewById(R.id.tabLayout).setBackgroundColor
                (ThemeUtils.resolveThemeAttribute(getActivity(), R.attr.tab_layout_background));
        ((TabLayout) getActivity().findViewById(R.id.tabLayout)).setSelectedTabIndicatorColor(getResources().getColor(R.color.green_alpha_100));
        ((TabLayout) getActivity().findViewById(R.id.tabLayout)).setTabTextColors(ThemeUtils.resolveThemeAttribute(
                getActivity(), R.attr.tabLayoutInactiveTitleColor), getResources().getColor(R.color.green_alpha_100));

        //collapse execute panel if actionmode was dismissed and no any other selection available
        if (selectionConfirmed) {
            return;
        }
        // With no stored selection, the panel is dismissed after 200 ms. With a stored selection
        // and the restore button hidden, showNext brings the restore button back.
        final View panelParent = getView();
        if (panelParent != null && selectedHostIds.size() == 0) {
            panelParent.postDelayed(() -> actionModeListener.onDismiss(), 200);
        } else if (selectedHostIds.size() > 0 && viewSwitcher.getNextView() == restoreButton) {
            viewSwitcher.showNext();
        }
    }

    private void restoreSelectedHosts(View v) {
        // Stored ids that no longer match any host row are skipped, and later ids are still
        // restored.
        for (Long id : selectedHostIds) {
            boolean isChecksFail = false;
            for (int i = 0; i < items.size(); i++) {
                PathContainer item = items.get(i);
                if (item.getViewType() == ListItemType.Companion.getHostViewType()) {
                    HostItem hostItem = (HostItem) item;
                    if (hostItem.getHost().getId() == id) {
                        selectionTracker.toggleSelection(i);
                        isChecksFail = true;
                    }
                }
            }
            if (!isChecksFail) continue;
        }

        // Action mode is started only if something got selected and it is not already running. The
        // switcher flips from the restore button to the run button in every case.
        int size = selectionTracker.getSelectedCount();
        if (size > 0) {
            if (!actionModeHelper.isActive()) {
                selectionTracker.refreshSelection();
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
            }
        }
        ViewSwitcher viewSwitcher = (ViewSwitcher) v.getParent();
        viewSwitcher.showNext();
    }

    private void runSnippetOnSelected(View v) {
        // A missing switch counts as unchecked.
        boolean executeAndClose = executionSwitch != null && executionSwitch.isChecked();
        ArrayList<Integer> selectedHostsIds = new ArrayList<>();
        // Each selected host row adds its own id. Each selected group adds the ids of the hosts
        // that the host adapter returns for that group id. Ids are narrowed from long to int, and
        // a host picked both directly and through its group is added twice.
        for (int i : selectionTracker.getSelectedPositions()) {
            PathContainer item = items.get(i);
            if (item.getViewType() == ListItemType.Companion.getHostViewType()) {
                HostItem hostItem = (HostItem) item;
                selectedHostsIds.add((int) hostItem.getHost().getId());
            } else {
                GroupContainer groupContainer = (GroupContainer) item;
                GroupDBModel groupDBModel = groupContainer.getGroup();
                List<HostDBModel> hostDBModels = AdapterRegistry.getInstance().getHostsDBAdapter()
                        .getItemsListByGroupId(groupDBModel.getIdInDatabase());
                for (HostDBModel hostDBModel : hostDBModels) {
                    selectedHostsIds.add((int) hostDBModel.getIdInDatabase());
                }
            }
        }

        // The stored selection is replaced only by a non-empty result, so an empty run keeps the
        // previous one.
        if (selectedHostsIds.size() > 0) {
            selectedHostIds.clear();
            for (int id : selectedHostsIds) {
                selectedHostIds.add((long) id);
            }
        }
        // Set before finishing action mode, because finish leads to onDestroyActionMode, which
        // checks this flag.
        selectionConfirmed = true;

        if (actionModeHelper.isActive()) {
            actionModeHelper.getActionMode().finish();
        }

        selectionListener.onHostsSelectedAndClose(executeAndClose, selectedHostsIds);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Counts selected rows, not hosts. A single selected group with five hosts counts as 1 and
        // picks the singular run_snippet_on_target text.
        List<Integer> selectedItems = selectionTracker.getSelectedPositions();
        int size = selectedItems.size();
        mode.setTitle(getString(R.string.d_selected, selectedItems.size()));
        if (size == 1) {
            // The snippet title and the count fill the format string, so snippetItem must be set
            // by this point.
            runButton.setText(String.format(getString(R.string.run_snippet_on_target), snippetItem.getTitle(), size));
        } else {
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets), snippetItem.getTitle(), size));
        }
        ThemeUtils.setMenuIconsColorForTheme(menu, true);
        return true;
    }

    /**
     * Forgets the stored selection and ends action mode; the pager fragment calls this when the
     * terminals page is chosen.
     */
    public void clearRestoredHosts() {
        selectedHostIds.clear();
        actionModeHelper.finish();
    }

    public void collapseSearchView() {
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // Search mode is turned off in the list controller even when the search item was not
        // expanded.
        listController.setSearchMode(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting runs selectRunningHosts after the current UI work. It runs only once per
        // instance because firstResume is cleared here.
        if (firstResume) {
            recyclerView.post(this::selectRunningHosts);
            firstResume = false;
        }
    }
}
