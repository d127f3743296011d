/*
 * A BucketListFragment variant used to pick a group. It reads a parent group id, an optional
 * current group id and a hide-shared flag from its arguments, starts browsing at the parent group
 * and supplies no initial hosts. Tapping a group row opens that group, and the add menu item
 * reports the group currently open (or null at the top level) to the registered
 * OnGroupSelectedListener. Group lists pass the base filter first, then lose the current group
 * and, when the flag is set, every shared group. Long clicks and context clicks do nothing.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class GroupPickerFragment extends BucketListFragment {

    /**
     * Receives the group chosen through the add menu item; it may stay null, and then the choice
     * is dropped.
     */
    private OnGroupSelectedListener listener;

    /**
     * The parent id key is left out when null so getParentGroupId later returns null, while
     * hide-shared is always stored.
     */
    public static GroupPickerFragment newInstance(Long parentGroupId, boolean hideShared) {
        Bundle bundle = new Bundle();
        if (parentGroupId != null) {
            bundle.putLong("parent_group_id", parentGroupId);
        }

        bundle.putBoolean("current_hide_shared", hideShared);
        GroupPickerFragment fragment = new GroupPickerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public Long getParentGroupId() {
        Long resultGroupId = null;
        // The containsKey check matters because Bundle.getLong returns 0 for a missing key, which
        // would look like a stored 0.
        if (getArguments().containsKey("parent_group_id")) {
            resultGroupId = getArguments().getLong("parent_group_id");
        }
        return resultGroupId;
    }

    public boolean isHideShared() {
        boolean isShared = false;
        if (getArguments().containsKey("current_hide_shared")) {
            isShared = getArguments().getBoolean("current_hide_shared");
        }
        return isShared;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.groups_manager_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // Makes the base class's opened group the parent from the arguments, so browsing starts
        // inside that group.
        openedGroupId = getParentGroupId();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            if (listener != null) {
                // Both null and 0 mean the top level and are reported as a null group; any other
                // id is looked up as a model by its local id.
                if (openedGroupId == null || openedGroupId == 0) {
                    listener.onGroupSelected(null);
                } else {
                    listener.onGroupSelected(groupDBAdapter.getItemByLocalId(openedGroupId));
                }
            }
            // The add item counts as handled even when no listener is set.
            return true;
        }
        return false;
    }


    @Override
    public Long getCurrentGroupId() {
        Long resultGroupId = null;
        if (getArguments().containsKey("current_group_id")) {
            resultGroupId = getArguments().getLong("current_group_id");
        }
        return resultGroupId;
    }

    @Override
    protected int getLayoutResId() {
        return super.getLayoutResId();
    }

    @Override
    protected void setupActionButtons() {
    }

    @Override
    protected List<Host> getInitialHosts() {
        return new ArrayList<>();
    }

    /**
     * Reuses the two-argument factory and adds current_group_id to the same bundle; for example,
     * currentGroupId 5 makes filterGroups hide group 5.
     */
    public static GroupPickerFragment newInstance(Long currentGroupId, Long parentGroupId, boolean hideShared) {
        GroupPickerFragment fragment = newInstance(parentGroupId, hideShared);
        Bundle bundle = fragment.getArguments();
        if (currentGroupId != null) {
            bundle.putLong("current_group_id", currentGroupId);
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected List<GroupDBModel> filterGroups(List<GroupDBModel> groups, Long selectedGroupId) {
        boolean isHideShared = isHideShared();
        List<GroupDBModel> filteredList = new ArrayList<>();
        for (GroupDBModel group : super.filterGroups(groups, selectedGroupId)) {
            // Keeps a group only if it is not the current group and is not shared while
            // hide-shared is on; with hide-shared true and current id 3, a shared group 7 is
            // dropped and an unshared group 7 stays.
            if ((getCurrentGroupId() == null || !getCurrentGroupId().equals(group.getIdInDatabase()))
                    && !(isHideShared && group.isShared())) {
                filteredList.add(group);
            }
        }
        return filteredList;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_group;
    }

    @Override
    public void onItemClick(int position, PathSelectionListener pathSelectionListener) {
        PathContainer pathContainer = items.get(position);
        // Only group rows react; other row types at the tapped position are ignored.
        if (pathContainer.getViewType() == ListItemType.Companion.getGroupViewType()) {
            openGroup(Long.valueOf(((GroupContainer) pathContainer).getGroup().getIdInDatabase()));
        }
    }

    @Override
    public boolean onItemLongClick(int position, PathSelectionListener pathSelectionListener) {
        return false;
    }

    @Override
    public boolean onItemContextClick(int position, Point point, PathSelectionListener pathSelectionListener) {
        return false;
    }

    public void setOnGroupSelectedListener(OnGroupSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnGroupSelectedListener {
        void onGroupSelected(GroupDBModel item);
    }
}
