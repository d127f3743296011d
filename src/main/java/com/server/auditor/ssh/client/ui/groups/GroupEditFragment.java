/*
 * Group editor variant for editing an existing group, whose id is passed under
 * "edit_group_model_id"; getCount returns the edit title resource.
 */
package com.server.auditor.ssh.client.ui.groups;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.host.editor.GroupEditorFragment;

public class GroupEditFragment extends GroupEditorFragment {
    public static GroupEditFragment newInstance(Long id) {
        GroupEditFragment groupEditFragment = new GroupEditFragment();
        Bundle bundle = new Bundle();
        // The Long is unboxed here, so a null id throws NullPointerException.
        bundle.putLong("edit_group_model_id", id);
        groupEditFragment.setArguments(bundle);
        return groupEditFragment;
    }

    @Override
    public int getCount() {
        return R.string.edit_group_fragment;
    }
}
