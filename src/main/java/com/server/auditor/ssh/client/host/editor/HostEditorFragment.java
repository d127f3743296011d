/*
 * Builds the host form from the state its base class loaded and writes the form back into that
 * state in onDestroyView, so the next onCreateView restores it. Whether each section is switched
 * on is kept in the sshExpanded and telnetExpanded fields for the same reason. A parsed URI can
 * replace the hostname, alias and configs and then pop the back stack. Saving validates, assembles
 * a new Host and, depending on whether editModel.localId is -1, adds or updates it asynchronously.
 * On success it pops the form; on failure it shows a toast with the error.
 */
package com.server.auditor.ssh.client.host.editor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.connection.form.SshEditor;
import com.server.auditor.ssh.client.connection.form.TelnetEditor;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.connection.ErrorCallback;
import com.server.auditor.ssh.client.utils.connection.HostManagerAsyncWrapperKt;
import com.server.auditor.ssh.client.utils.connection.HostRepository;
import com.server.auditor.ssh.client.utils.connection.IdCallback;
import com.server.auditor.ssh.client.widget.editors.BackspaceTypeEditorLayout;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

import java.util.List;

/**
 * The host form: address, alias, group, tags, backspace, and the ssh and telnet sections (a
 * section that is switched off saves no config). Saving adds the host, or updates it when it was
 * opened from a stored one, off the main thread, and closes the form when done.
 */
public abstract class HostEditorFragment extends BaseHostEditorFragment {

    protected SshEditor sshEditor;
    protected TelnetEditor telnetEditor;
    protected TagsEditorLayout tagsLayout;
    private HostnameEditorLayout hostnameLayout;
    private MaterialEditText aliasEdit;
    private boolean sshExpanded;
    private boolean telnetExpanded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new host starts with ssh on; a stored one shows the sections it has configs for.
        sshExpanded = editModel.localId == -1 && telnetProperties == null || sshProperties != null;
        telnetExpanded = telnetProperties != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.host_editor_fragment, container, false);
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = getFragmentManager();

        hostnameLayout = root.findViewById(R.id.hostname_editor_layout);
        aliasEdit = root.findViewById(R.id.alias_edit_text);
        tagsLayout = root.findViewById(R.id.tags_editor_layout);
        ParentGroupEditorLayout parentGroupEditor = root.findViewById(R.id.parent_group_editor_layout);
        BackspaceTypeEditorLayout backspaceEditor = root.findViewById(R.id.backspace_type_editor_layout);

        // The editors are rebuilt on every onCreateView from the fields that onDestroyView
        // refreshed.
        sshEditor = new SshEditor(activity, fragmentManager, editModel.group, root);
        sshEditor.setProperties(sshProperties);
        sshEditor.applyConfig();
        // The editor gets the same ChainingHost instance that saveHost passes on, so edits to the
        // chain reach the save.
        sshEditor.setChainingHost(editModel.chainingHost);
        sshEditor.setEditedHost(editedHost);
        telnetEditor = new TelnetEditor(activity, fragmentManager, editModel.group, root);
        telnetEditor.setProperties(telnetProperties);
        telnetEditor.applyConfig();
        // The last argument selects which flag and which editor the switch drives.
        setupSection(root, R.id.show_hide_ssh, R.id.expandable_ssh, sshExpanded, true);
        setupSection(root, R.id.show_hide_telnet, R.id.expandable_telnet, telnetExpanded, false);

        hostnameLayout.setFragmentManager(fragmentManager);
        // The chain can be edited only while a hostname is present, and the editor is kept up to
        // date with that hostname.
        hostnameLayout.setOnChainStateChangedListener((hasHostname, name) -> {
            sshEditor.setHostname(name);
            sshEditor.setChainingHostsEnabled(hasHostname);
        });
        hostnameLayout.setOnUriParsed(connection -> {
            hostname = connection.getHost();
            // The alias is always replaced, even by null. A config is replaced, and its section
            // switched on, only when the parsed connection has one.
            editModel.alias = connection.getAlias();
            if (connection.getSshProperties() != null) {
                sshProperties = connection.getSshProperties();
                sshExpanded = true;
            }
            if (connection.getTelnetProperties() != null) {
                telnetProperties = connection.getTelnetProperties();
                telnetExpanded = true;
            }
            // This uses the manager captured when the view was created; the next onCreateView
            // reads the fields set above.
            fragmentManager.popBackStack();
        });
        hostnameLayout.setHostname(hostname);
        aliasEdit.setText(editModel.alias);

        tagsLayout.setFragmentManager(fragmentManager);
        tagsLayout.setHostEditModel(editModel);
        tagsLayout.setSelectedTags(editModel.tags);
        backspaceEditor.setHostEditModel(editModel);
        backspaceEditor.setBackspaceType(editModel.backspaceType);
        parentGroupEditor.setListeners(fragmentManager, sshEditor, telnetEditor);
        parentGroupEditor.setHostEditModel(editModel);
        parentGroupEditor.setParentGroup(editModel.group);

        return setColoredBackground(root);
    }

    private void setupSection(View root, int switchId, int sectionId, boolean expanded, boolean ssh) {
        SwitchCompat sectionSwitch = root.findViewById(switchId);
        View section = root.findViewById(sectionId);
        sectionSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (ssh) {
                sshExpanded = checked;
                sshEditor.setExpanded(checked);
            } else {
                telnetExpanded = checked;
                telnetEditor.setExpanded(checked);
            }
            section.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        // Toggling to the opposite state first makes sure the listener runs, so the flag, the
        // editor and the visibility always match expanded.
        sectionSwitch.setChecked(!expanded);
        sectionSwitch.setChecked(expanded);
    }

    /**
     * Keeps what the form holds while a picker replaces it; the form is built again from it.
     */
    @Override
    public void onDestroyView() {
        hostname = getHostname();
        editModel.alias = getAliasText();
        // Tags are read from the layout here so that a rebuilt view shows them again through
        // setSelectedTags.
        editModel.tags = tagsLayout.getTagsListNew();
        // A collapsed section keeps its editor's config: a picker may still apply a group to it.
        sshProperties = sshEditor.isExpanded() ? sshEditor.getSshProperties() : null;
        telnetProperties = telnetEditor.isExpanded() ? telnetEditor.getTelnetProperties() : null;
        super.onDestroyView();
    }

    @Override
    public void setupTextWatcher() {
        hostnameLayout.addHostnameTextWatcher(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public boolean isFormEmpty() {
        // Only the hostname decides whether save is enabled; the alias and the other fields are
        // optional.
        return TextUtils.isEmpty(getHostname());
    }

    protected boolean isInputValid() {
        // Short-circuits, so if the hostname is invalid the editors are not validated and their
        // errors are not shown.
        return hostnameLayout.validate() && sshEditor.isValid() && telnetEditor.isValid();
    }

    protected String getHostname() {
        return hostnameLayout.getHostname();
    }

    protected String getAliasText() {
        return aliasEdit.getText() != null ? aliasEdit.getText().toString().trim() : "";
    }

    protected GroupDBModel getGroupModel() {
        return editModel.group;
    }

    protected Boolean isBackspaceSet() {
        return editModel.backspaceType;
    }

    protected void showSaveError(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void saveHost() {
        if (!isInputValid()) {
            return;
        }
        Host host = new Host(getHostname(), getAliasText(), sshEditor.getSshProperties(),
                telnetEditor.getTelnetProperties(), null, getGroupModel(), isBackspaceSet());
        SyncServiceHelper serviceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        HostRepository hostManager = AdapterRegistry.getInstance().getSyncManager(serviceHelper);
        List<TagDBModel> tags = tagsLayout.getTagsList();
        // Pops the form only if the fragment is still attached when the save completes.
        IdCallback onSuccess = hostId -> {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        };
        ErrorCallback onError = error -> showSaveError(error.getMessage());
        // localId stays -1 for a new host and for a connection that was not a stored Host, so
        // those are added rather than updated.
        if (editModel.localId != -1) {
            HostManagerAsyncWrapperKt.updateHost(hostManager, editModel.localId, host, editModel.chainingHost,
                    tags, onSuccess, onError);
        } else {
            HostManagerAsyncWrapperKt.addHost(hostManager, host, editModel.chainingHost, tags, onSuccess, onError);
        }
    }
}
