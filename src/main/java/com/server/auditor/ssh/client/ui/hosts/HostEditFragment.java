/*
 * Host editor variant for editing an existing connection: the factory stores the connection as
 * fragment arguments through the base helper, and getCount supplies the edit-host title resource.
 */
package com.server.auditor.ssh.client.ui.hosts;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.host.editor.BaseHostEditorFragment;
import com.server.auditor.ssh.client.host.editor.HostEditorFragment;
import com.server.auditor.ssh.client.models.connections.Connection;

public class HostEditFragment extends HostEditorFragment {
    public static Fragment findGroupForConnection(Connection connection) {
        HostEditFragment editFragment = new HostEditFragment();
        // Arguments are attached in the factory, before the fragment is added to a manager.
        BaseHostEditorFragment.putConnectionArgs(editFragment, connection);
        return editFragment;
    }

    @Override
    public int getCount() {
        return R.string.edit_host_menu_item;
    }
}
