/*
 * Host editor variant for creating a host, optionally under a parent group passed as "group_id";
 * getCount supplies the title resource.
 */
package com.server.auditor.ssh.client.ui.hosts;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.host.editor.HostEditorFragment;

public class HostCreateFragment extends HostEditorFragment {
    public static HostCreateFragment newInstance(Long parentId) {
        HostCreateFragment result = new HostCreateFragment();
        // A null parent leaves the fragment with no arguments at all.
        if (parentId != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("group_id", parentId);
            result.setArguments(bundle);
        }
        return result;
    }

    @Override
    public int getCount() {
        return R.string.new_host_menu_item;
    }
}
