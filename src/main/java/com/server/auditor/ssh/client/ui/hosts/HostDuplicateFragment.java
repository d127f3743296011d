/*
 * Host editor variant that saves the edited fields as a new host copy instead of updating the
 * source host. The factory stores the source connection as arguments through the shared base
 * helper. saveHost validates the form, clears the ids of the nested SSH identity and proxy records
 * so the copy does not reuse the source's ids, and builds a Host without an id. It hands that
 * host, the chaining host and the tags to the callback-based addHost wrapper; success closes the
 * screen and failure shows an error message.
 */
package com.server.auditor.ssh.client.ui.hosts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.host.editor.BaseHostEditorFragment;
import com.server.auditor.ssh.client.host.editor.HostEditorFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.connection.ErrorCallback;
import com.server.auditor.ssh.client.utils.connection.HostManagerAsyncWrapperKt;
import com.server.auditor.ssh.client.utils.connection.HostRepository;
import com.server.auditor.ssh.client.utils.connection.IdCallback;

import java.util.List;

public class HostDuplicateFragment extends HostEditorFragment {
    public static Fragment findGroupForConnection(Connection connection) {
        HostDuplicateFragment duplicateFragment = new HostDuplicateFragment();
        BaseHostEditorFragment.putConnectionArgs(duplicateFragment, connection);
        return duplicateFragment;
    }

    @Override
    public int getCount() {
        return R.string.duplicate;
    }

    @Override
    public void saveHost() {
        // An invalid form returns at once and nothing is persisted.
        if (!isInputValid())
            return;

        SshProperties sshProperties = sshEditor.getSshProperties();
        // The proxy's own identity is cleared too, and the null checks cover hosts without SSH
        // settings or without those sub-objects.
        if (sshProperties != null && sshProperties.getIdentity() != null)
            sshProperties.getIdentity().setId(null);
        if (sshProperties != null && sshProperties.getProxy() != null) {
            sshProperties.getProxy().setId(null);
            if (sshProperties.getProxy().getIdentity() != null)
                sshProperties.getProxy().getIdentity().setId(null);
        }
        TelnetProperties telnetProperties = telnetEditor.getTelnetProperties();
        // No id is set on this Host, so it goes to addHost as a new entry rather than overwriting
        // the source.
        Host host = new Host(getHostname(), getAliasText(), sshProperties, telnetProperties,
                null, getGroupModel(), isBackspaceSet());
        SyncServiceHelper serviceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        HostRepository hostManager = AdapterRegistry.getInstance().getSyncManager(serviceHelper);
        List<TagDBModel> tags = tagsLayout.getTagsListNew();
        // Runs once the host is added; getFragmentManager can be null after the fragment is
        // detached, hence the check before leaving the screen.
        IdCallback onSuccess = hostId -> {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        };
        // A null error still yields a generic message, so the user is told in both cases that the
        // duplicate failed.
        ErrorCallback onError = errorCallback -> {
            if (errorCallback != null)
                showSaveError(errorCallback.getMessage());
            else
                showSaveError("Something went wrong with duplicating host.");
        };
        HostManagerAsyncWrapperKt.addHost(hostManager, host, editModel.chainingHost, tags, onSuccess, onError);
    }
}
