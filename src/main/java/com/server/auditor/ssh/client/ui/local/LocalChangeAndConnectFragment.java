/*
 * Local-terminal editor that loads an existing connection, lets the user change it and stores the
 * result as a host. onCreate reads the connection that the factory put under "connection_bundle"
 * and fills the shared edit model; saveHost resolves the local path, builds the host and saves it
 * with the model's chaining host and tags, then leaves the screen.
 */
package com.server.auditor.ssh.client.ui.local;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ui.local.config.LocalConfigEditorBase;

public class LocalChangeAndConnectFragment extends LocalConfigEditorBase {

    public static Fragment findGroupFor(Connection connection) {
        LocalChangeAndConnectFragment localChangeAndConnectFragment = new LocalChangeAndConnectFragment();
        LocalConfigEditorBase.setConnectionArgs(localChangeAndConnectFragment, connection);
        return localChangeAndConnectFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from findGroupFor; without them getArguments() returns null and this
        // line throws.
        loadConnection((Connection)getArguments().getParcelable("connection_bundle"));
    }

    @Override
    public void setupTextWatcher() {
        // nothing
    }

    @Override
    public boolean isFormEmpty() {
        return super.isFormEmpty();
    }

    @Override
    public void saveHost() {
        // Unlike the base saveHost, this skips validatePath and sets no id, so the edited
        // connection goes to saveHost rather than updateHost.
        applyLocalPath();
        // A blank alias falls back to the local alias hint string, which is also used as the
        // hostname.
        Host localHost =  new Host(getString(R.string.local_alias_hint),
                TextUtils.isEmpty(getAlias()) ? getString(R.string.local_alias_hint) : getAlias(),
                null,
                null,
                hostModel.localProperties,
                getGroup(),
                hostModel.backspaceType);

        AdapterRegistry.getInstance().getSyncManager(AdapterRegistry.getInstance().getSyncServiceHelper()).saveHost(
                localHost,
                hostModel.chainingHost,
                tagsEditor.getTagsList());
        getFragmentManager().popBackStack();
    }

    @Override
    public int getCount() {
        return R.string.change_and_connect_fragment;
    }
}
