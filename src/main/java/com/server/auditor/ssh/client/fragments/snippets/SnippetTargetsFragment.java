/*
 * Lets the user choose hosts and groups as targets for a snippet, reusing BucketListFragment's
 * list with multi-selection. Before use, the owner supplies the existing snippet-host links, the
 * snippet, a result listener, the action-mode callbacks and the confirm button. On resume, if
 * nothing is selected, the rows for existing links are preselected and an action mode is started.
 * On confirm, selected groups are expanded into their hosts, and the host ids are merged with the
 * existing links and handed to the listener as the new link list.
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

public class SnippetTargetsFragment extends BucketListFragment {

    private Button targetsButton;
    private SnippetItem snippet;
    /**
     * Receives the merged link list when the confirm button is pressed.
     */
    private SnippetEditFragment.HostsSelectionListener listener;
    /**
     * Existing links, read on every resume and on confirm, so they must be set before the fragment
     * resumes.
     */
    private List<SnippetHostDBModel> hostModels;
    private ActionModeCallbacks actionCallback;

    private void onSelectButtonClick(View clickedView) {
        List<Integer> selectedPositions = selectionTracker.getSelectedPositions();

        List<Long> hostIds = new ArrayList<>();

        for (int position : selectedPositions) {
            PathContainer container = items.get(position);
            // Any row that is not a host row is treated as a group and replaced by the hosts the
            // database lists under its id.
            if (container.getViewType() == ListItemType.Companion.getHostViewType()) {
                HostItem item = (HostItem) container;
                hostIds.add(item.getHost().getId());
            } else {
                GroupContainer group = (GroupContainer) container;
                List<HostDBModel> hostDBModels = AdapterRegistry.getInstance()
                        .getHostsDBAdapter()
                        .getItemsListByGroupId(group.getGroup().getIdInDatabase());
                for (HostDBModel model : hostDBModels) {
                    hostIds.add(model.getIdInDatabase());
                }
            }
        }

        // The selection was read above, before the mode is finished here.
        if (actionModeHelper.isActive()) {
            actionModeHelper.getActionMode().finish();
        }

        List<Long> alreadyExistedIds = new ArrayList<>();
        List<SnippetHostDBModel> resultList = new ArrayList<>();

        // Existing links for selected hosts are kept as they are, and links for hosts no longer
        // selected are dropped; e.g. links for hosts 4 and 7 with 7 and 9 selected give the old
        // link for 7 plus a new one for 9.
        for (SnippetHostDBModel model : hostModels) {
            if (hostIds.contains(model.getHostId())) {
                alreadyExistedIds.add(model.getHostId());
                resultList.add(model);
            }
        }

        // removeAll drops every occurrence of a kept id, so a host chosen both directly and
        // through a group yields only its existing link.
        hostIds.removeAll(alreadyExistedIds);

        for (Long hostId : hostIds) {
            SnippetHostDBModel model = new SnippetHostDBModel(0, hostId);
            // The snippet id is filled in only when a snippet was set.
            if (snippet != null) {
                model.setSnippetId(snippet.getId());
            }
            resultList.add(model);
        }

        listener.onHostsSelected(resultList);
    }

    @Override
    protected List<Host> getHosts() {
        // SSH and none-type hosts with SSH properties and mosh off are always kept. Every other
        // host, mosh-enabled ones included, is kept only if its group has an SSH config id; e.g. a
        // telnet host outside any group is removed.
        List<Host> hosts = super.getHosts();
        Iterator<Host> it = hosts.iterator();
        while (it.hasNext()) {
            Host host = it.next();
            if (host.getType().equals(ConnectionType.ssh) || host.getType().equals(ConnectionType.none)) {
                if (host.getSshProperties() != null && !host.getSshProperties().isUseMosh()) {
                    continue;
                }
            }
            GroupDBModel groupDBModel = host.getGroup();
            if (groupDBModel == null) {
                it.remove();
                continue;
            }
            if (groupDBModel.getSshConfigId() == null) {
                it.remove();
            }
        }
        return hosts;
    }

    @Override
    public int getMenuResId() {
        return R.menu.grid_menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // One dimension pads both sides, and both vertical paddings use recycler_padding_top.
        int padding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_top);

        recyclerView.setPadding(padding, paddingBottom, padding, paddingTop);

        selectionTracker.setSelectionEnabled(true);

        return view;
    }

    @Override
    public void initViews() {
        super.initViews();
        if (getFloatingMenu() != null) {
            getFloatingMenu().setVisible(false);
        }
    }

    public void setHostModels(List<SnippetHostDBModel> hostModels) {
        this.hostModels = hostModels;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // actionCallback must be set before the first action mode starts, including the one
        // onResume can start.
        actionCallback.onActionModeStart();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Preselection runs only while nothing is selected, so returning with a live selection
        // keeps it; each existing link toggles its host row.
        if (selectionTracker.getSelectedCount() == 0) {
            for (SnippetHostDBModel model : hostModels) {
                selectRowFor(model);
            }

            // The action mode starts whenever links exist, and refreshSelection is called once all
            // the toggles are done.
            if (hostModels.size() > 0) {
                if (!actionModeHelper.isActive()) {
                    actionModeHelper.start((AppCompatActivity) getActivity(), this);
                }
                selectionTracker.refreshSelection();
            }
        }
    }

    /**
     * Toggles the first host row whose host id equals the link's; hosts dropped by getHosts have
     * no row, so their links select nothing.
     */
    private void selectRowFor(SnippetHostDBModel hostDBModel) {
        for (int i = 0; i < items.size(); i++) {
            PathContainer container = items.get(i);
            if (container.getViewType() == ListItemType.Companion.getHostViewType()) {
                HostItem item = (HostItem) container;
                if (item.getHost().getId() == hostDBModel.getHostId()) {
                    selectionTracker.toggleSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        actionCallback.onDismiss();
    }

    @Override
    public void onItemClick(int position, PathSelectionListener listener) {
        PathContainer container = items.get(position);
        // Outside selection mode a group click opens the group; otherwise the clicked row is
        // toggled, with a host click starting the mode first.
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
        // Runs on every invalidate; more than one selection uses the plural button title, and 0 or
        // 1 the singular one.
        List<Integer> selectedPositions = selectionTracker.getSelectedPositions();
        int selectedCount = selectedPositions.size();

        mode.setTitle(getString(R.string.d_selected, selectedPositions.size()));

        if (selectedCount > 1) {
            targetsButton.setText(getString(R.string.default_targets_button_title));
        } else {
            targetsButton.setText(getString(R.string.default_target_button_title));
        }

        ThemeUtils.setMenuIconsColorForTheme(menu, true);
        return true;
    }

    private void toggleItem(int position, PathSelectionListener listener) {
        // The last deselection finishes the mode; any other change invalidates it to refresh the
        // title and button.
        selectionTracker.toggleSelection(position);
        listener.onPathChanged(selectionTracker.isSelected(position), selectionTracker.getSelectedItemId());

        if (selectionTracker.getSelectedCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    public void bindTargetsButton(Button targetsButton) {
        this.targetsButton = targetsButton;
        this.targetsButton.setOnClickListener(this::onSelectButtonClick);
    }

    public void setSnippet(SnippetItem snippet) {
        this.snippet = snippet;
    }

    /**
     * Must be set before the confirm button is pressed, since the result goes through it.
     */
    public void setListener(SnippetEditFragment.HostsSelectionListener listener) {
        this.listener = listener;
    }

    public void setActionCallback(ActionModeCallbacks actionCallback) {
        this.actionCallback = actionCallback;
    }

}
