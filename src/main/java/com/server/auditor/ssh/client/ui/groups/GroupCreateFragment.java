/*
 * Group editor variant for creating a group; a non-null parent id is passed under "group_id", and
 * getCount returns the new-group title resource.
 */
package com.server.auditor.ssh.client.ui.groups;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.host.editor.GroupEditorFragment;

public class GroupCreateFragment extends GroupEditorFragment {
    public static GroupCreateFragment newInstance(Long parentId) {
        GroupCreateFragment groupEditFragment = new GroupCreateFragment();
        // With a null parent no Bundle is set, so getArguments() stays null for a top-level group.
        if (parentId != null){
            Bundle bundle = new Bundle();
            bundle.putLong("group_id", parentId);
            groupEditFragment.setArguments(bundle);
        }

        return groupEditFragment;
    }

    @Override
    public int getCount() {
        return R.string.create_new_group;
    }
}
