/*
 * Local-terminal editor for editing an existing local host. It reuses the create variant, but
 * passes the connection as "connection_bundle" arguments, loads it into the edit model in
 * onCreate, and overrides the title resource.
 */
package com.server.auditor.ssh.client.ui.local;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ui.local.config.LocalConfigEditorBase;

public class LocalEditFragment extends LocalCreateFragment {

    public static Fragment findGroupFor(Connection connection) {
        LocalEditFragment localSshEditFragment = new LocalEditFragment();
        LocalConfigEditorBase.setConnectionArgs(localSshEditFragment, connection);
        return localSshEditFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the group found for the loaded connection replaces
        // whatever the base set from the arguments.
        loadConnection((Connection)getArguments().getParcelable("connection_bundle"));
    }

    @Override
    public int getCount() {
        return R.string.edit_local;
    }
}
