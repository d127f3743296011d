/*
 * Turns selected local ids into group models from the group adapter and passes them to the
 * abstract callbacks. For several ids, non-positive ids are skipped, shared groups are kept only
 * when sharing is enabled, and the parent id of the first positive id is passed along.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.IdSelectionListener;
import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupSelectionHandler implements IdSelectionListener {

    @Override
    public void onIdSelected(long id) {
        GroupDBModel model = AdapterRegistry
                .getInstance()
                .getGroupDBAdapter()
                .getItemByLocalId(id);
        onGroupSelected(model);
    }

    @Override
    public void onIdsSelected(long[] ids) {
        List<GroupDBModel> groups = new ArrayList<>();
        Long parent = null;
        for (long id : ids) {
            if (id > 0) {
                GroupDBModel group = AdapterRegistry
                        .getInstance()
                        .getGroupDBAdapter()
                        .getItemByLocalId(id);
                if (!group.isShared() || TermiusStorage.getInstance().isSharingEnabled())
                    groups.add(group);
                // The parent comes from the first looked-up group even when that group was itself
                // filtered out as shared.
                if (parent == null) parent = group.getParentGroupId();
            }
        }
        // No callback fires when every id was skipped or filtered out.
        if (groups.size() > 0) onGroupsSelected(groups, parent);
    }

    public abstract void onGroupSelected(GroupDBModel item);

    public abstract void onGroupsSelected(List<GroupDBModel> items, Long parent);
}
