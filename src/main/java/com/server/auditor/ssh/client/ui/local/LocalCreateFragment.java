/*
 * Local-terminal editor variant for creating a local host, optionally under a parent group given
 * as "group_id"; the base class reads that id in onCreate, and getCount gives the title resource.
 */
package com.server.auditor.ssh.client.ui.local;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ui.local.config.LocalConfigEditorBase;

public class LocalCreateFragment extends LocalConfigEditorBase {
    public static LocalCreateFragment newInstance(Long parentId) {
        LocalCreateFragment groupEditFragment = new LocalCreateFragment();
        if (parentId != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("group_id", parentId);
            groupEditFragment.setArguments(bundle);
        }

        return groupEditFragment;
    }

    @Override
    public int getCount() {
        return R.string.create_new_local;
    }
}
