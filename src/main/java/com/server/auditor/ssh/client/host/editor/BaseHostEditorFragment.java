package com.server.auditor.ssh.client.host.editor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

/**
 * What a host editor starts from: a connection in its arguments (edit or duplicate), or only the
 * parent group's id (a new host). The state lives in editModel and the configs below, so it
 * outlives the views while a picker covers the form.
 */
public abstract class BaseHostEditorFragment extends EditorFragment implements CountProvider {

    /**
     * Created with the fragment, not the view, so it survives while a picker replaces the form.
     */
    protected HostEditModel editModel = new HostEditModel();
    protected Host editedHost;
    protected String hostname;
    protected SshProperties sshProperties;
    protected TelnetProperties telnetProperties;

    /**
     * Replaces any arguments the fragment already had.
     */
    public static Fragment putConnectionArgs(Fragment fragment, Connection connection) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connection_bundle", connection);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A connection takes precedence; "group_id" is read only when there is none.
        Connection connection = bundle != null ? bundle.getParcelable("connection_bundle") : null;
        if (connection != null) {
            loadConnection(connection);
        } else if (bundle != null && bundle.containsKey("group_id")) {
            editModel.group = AdapterRegistry.getInstance().getGroupDBAdapter()
                    .getItemByLocalId(bundle.getLong("group_id"));
        }
        // The chain editor edits this instance in place, so the host is saved with what it holds.
        if (editModel.chainingHost == null) {
            editModel.chainingHost = new ChainingHost();
        }
    }

    /**
     * Only a stored Host keeps its local id, so saving updates it; its chain is read by its ssh
     * config.
     */
    private void loadConnection(Connection connection) {
        // Any other Connection leaves localId at -1, so the form saves it as a new host.
        if (connection instanceof Host) {
            editedHost = (Host) connection;
            editModel.localId = connection.getId();
        }
        hostname = connection.getHost();
        editModel.alias = connection.getAlias();
        editModel.backspaceType = connection.getBackspaceType();
        editModel.tags = TagsEditorLayout.getTagsForConnection(connection);
        sshProperties = connection.getSshProperties();
        telnetProperties = connection.getTelnetProperties();
        // Looked up by the connection's id even when it is not a Host; with no row or no group,
        // group stays null.
        HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByLocalId(connection.getId());
        if (hostDBModel != null && hostDBModel.getGroupId() != null) {
            editModel.group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(hostDBModel.getGroupId());
        }
        if (sshProperties != null) {
            // May yield null; onCreate runs this first and then falls back to an empty
            // ChainingHost.
            editModel.chainingHost = AdapterRegistry.getInstance().getChainHostsDBAdapter()
                    .getChainHostAppModelByConfigId(sshProperties.getDbId());
        }
    }
}
