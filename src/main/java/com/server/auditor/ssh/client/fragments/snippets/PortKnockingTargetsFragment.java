/*
 * Lets the user pick hosts to run a port-knocking item on, reusing BucketListFragment's host and
 * group list with multi-selection. The owner supplies the item, the action-mode callbacks and the
 * confirm button through the setters. On the first resume, the host the item already points to, if
 * there is one, is preselected and scrolled to. Selection lives inside an action mode: clicks
 * toggle rows, each change refreshes the mode title and button text, and the button collects the
 * selected host ids and opens PortKnockingRunFragment in place of the current back-stack entry.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.BucketListFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItem;
import com.server.auditor.ssh.client.fragments.hostngroups.ListItemType;
import com.server.auditor.ssh.client.fragments.hostngroups.PathContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.PathSelectionListener;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PortKnockingTargetsFragment extends BucketListFragment {

    private Button targetsButton;

    /**
     * Must be set before onResume, which reads its host id, and before the action mode is
     * prepared, which reads its title.
     */
    private PortKnockingItem portKnockingItem;
    /**
     * Used without a null check when an action mode is created or destroyed, so it must be set
     * before then.
     */
    private ActionModeCallbacks actionCallback;

    /**
     * Keeps the preselection to one run, so a later resume does not toggle the same row again.
     */
    private boolean autoSelected = false;

    private void selectCurrentHost() {
        // Rows are matched by host address, not by id: the stored host is loaded, wrapped as a
        // Host of its address, and the first host row with an equal address is toggled. A missing
        // database record leaves connection null and nothing is selected.
        if (portKnockingItem.getHostId() != null) {
            HostDBModel dbModel = AdapterRegistry.getInstance()
                    .getHostsDBAdapter().getItemByLocalId(portKnockingItem.getHostId());
            BaseConnection connection = null;
            if (dbModel != null) {
                connection = new Host(dbModel.getAddress());
            }
            if (connection != null) {
                for (int i = 0; i < items.size(); i++) {
                    PathContainer container = items.get(i);
                    if (container.getViewType() == ListItemType.Companion.getHostViewType()) {
                        HostItem item = (HostItem) container;
                        if (item.getHost().getHost().equals(connection.getHost())) {
                            selectionTracker.toggleSelection(i);
                            break;
                        }
                    }
                }
                // With exactly one selection the action mode starts, and a layout listener scrolls
                // to the row; scrollToSelected then clears it, so the scroll happens once.
                if (!actionModeHelper.isActive() && selectionTracker.getSelectedCount() == 1) {
                    actionModeHelper.start((AppCompatActivity) getActivity(), this);
                    scrollHelper.setLayoutListener(layoutManager -> {
                        //noinspection Convert2MethodRef
                        scrollToSelected();
                    });
                }
            }
        }
    }

    /**
     * Scrolls to the first selected position, then removes the layout listener so it does not fire
     * on later layouts.
     */
    private void scrollToSelected() {
        LinearLayoutManager layoutManager = scrollHelper.getLayoutManager();

        if (selectionTracker.getSelectedCount() > 0) {
            layoutManager.scrollToPosition(selectionTracker.getSelectedPositions().get(0));
        }
        scrollHelper.setLayoutListener(null);
    }

    private void onSelectButtonClick(View clickedView) {
        // Positions are read before resetSelection ends the action mode.
        List<Integer> selectedPositions = selectionTracker.getSelectedPositions();
        resetSelection();
        List<Long> hostIds = new ArrayList<>();

        for (int position : selectedPositions) {
            // Only host rows are cast to HostItem; selected group rows are skipped here.
            PathContainer container = items.get(position);
            if (!(container instanceof HostItem)) {
                continue;
            }
            HostItem item = (HostItem) container;

            Host host = item.getHost();
            // Rows whose host is null contribute no id.
            if (host != null) {
                hostIds.add(host.getId());
            }
        }

        // With no host ids the screen stays as it is; otherwise the top back-stack entry is popped
        // before the run fragment replaces the content frame on a new entry.
        if (hostIds.size() > 0) {
            PortKnockingRunFragment wf = PortKnockingRunFragment.newInstance(hostIds, portKnockingItem);
            getActivity().getSupportFragmentManager().popBackStack();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, wf);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_target;
    }

    @Override
    public int getMenuResId() {
        return R.menu.grid_menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        int padding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        // Both vertical paddings come from recycler_padding_top, so top and bottom are equal.
        int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_top);

        recyclerView.setPadding(padding, paddingBottom, padding, paddingTop);

        // Turns on selection in the inherited tracker so clicks can mark rows.
        selectionTracker.setSelectionEnabled(true);

        return view;
    }

    @Override
    public void initViews() {
        super.initViews();
        // The floating menu, when the base class provides one, is hidden on this screen.
        if (getFloatingMenu() != null) {
            getFloatingMenu().setVisible(false);
        }
    }

    public void resetSelection() {
        // Ends the action mode; onDestroyActionMode then reports the dismissal through
        // actionCallback.
        actionModeHelper.finish();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The callback hears of the start before the base class builds the mode's menu.
        actionCallback.onActionModeStart();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        actionCallback.onDismiss();
    }

    @Override
    public void onItemClick(int position, PathSelectionListener listener) {
        PathContainer container = items.get(position);
        // Outside selection mode a group click opens the group and a host click starts selection;
        // inside it, any row click toggles that row.
        if (container.getViewType() == ListItemType.Companion.getGroupViewType()) {
            if (!actionModeHelper.isActive()) {
                openGroup(((GroupContainer) container).getGroup().getIdInDatabase());
            } else {
                toggleItem(position, listener);
            }
        } else {
            if (!actionModeHelper.isActive()) {
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
            }
            toggleItem(position, listener);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selectedPositions = selectionTracker.getSelectedPositions();
        // Runs on every invalidate from toggleItem, so the texts follow the count; e.g. 1 selected
        // uses run_snippet_on_target, while 0 or 2 and more use run_snippet_on_targets, each
        // formatted with the item title and the count.
        int selectedCount = selectedPositions.size();

        mode.setTitle(getString(R.string.d_selected, selectedPositions.size()));

        if (selectedCount == 1) {
            targetsButton.setText(String.format(getString(R.string.run_snippet_on_target),
                    portKnockingItem.getTitle(),
                    selectedCount));
        } else {
            targetsButton.setText(String.format(getString(R.string.run_snippet_on_targets),
                    portKnockingItem.getTitle(),
                    selectedCount));

        }

        ThemeUtils.setMenuIconsColorForTheme(menu, true);
        return true;
    }

    private void toggleItem(int position, PathSelectionListener listener) {
        // Deselecting the last row finishes the action mode; any other change invalidates it so
        // onPrepareActionMode refreshes the texts.
        selectionTracker.toggleSelection(position);
        listener.onPathChanged(selectionTracker.isSelected(position), selectionTracker.getSelectedItemId());

        if (selectionTracker.getSelectedCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!autoSelected) {
            selectCurrentHost();
            autoSelected = true;
        }
    }

    @Override
    protected List<Host> getHosts() {
        // Removes local-type hosts from the list returned by the base class, editing that list in
        // place through the iterator.
        List<Host> hosts = super.getHosts();
        Iterator<Host> it = hosts.iterator();
        while (it.hasNext()) {
            Host host = it.next();
            if (host.getType().equals(ConnectionType.local)) {
                it.remove();
            }
        }
        return hosts;
    }

    /**
     * Confirm clicks are attached here, so the button must be bound before a selection can be
     * confirmed; onPrepareActionMode also writes its text.
     */
    public void bindTargetsButton(Button targetsButton) {
        this.targetsButton = targetsButton;
        this.targetsButton.setOnClickListener(this::onSelectButtonClick);
    }

    public void setPortKnockingItem(PortKnockingItem portKnockingItem) {
        this.portKnockingItem = portKnockingItem;
    }

    public void setActionCallback(ActionModeCallbacks actionCallback) {
        this.actionCallback = actionCallback;
    }

}
