/*
 * Edits a group whose form may have to wait for an asynchronous load. If the arguments name a
 * stored group, onCreate starts the load and sets loading; onCreateView then skips binding, and
 * the load callback binds the form once it arrives. Otherwise a parent group is looked up
 * directly. onDestroyView copies the form back into fields so the next bind restores it. Saving is
 * a chain of asynchronous steps: fix cycles, check for a duplicate sibling title, optionally
 * confirm, store, then pop the back stack.
 */
package com.server.auditor.ssh.client.host.editor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.connection.form.SshEditor;
import com.server.auditor.ssh.client.connection.form.TelnetEditor;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.connection.GroupActions;
import com.server.auditor.ssh.client.utils.connection.GroupManagerAsyncWrapperKt;
import com.server.auditor.ssh.client.utils.dialogs.RepeatConfirmDialog;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import kotlin.Unit;

/**
 * The group form: title, parent group, and the ssh and telnet settings the group's hosts inherit.
 * A stored group ("edit_group_model_id") is read off the main thread before the form fills; a new
 * one may start inside a parent ("group_id"). Saving keeps the tree free of cycles and asks before
 * saving a title that a sibling already has.
 */
public abstract class GroupEditorFragment extends EditorFragment implements CountProvider {

    /**
     * Shared with the parent-group picker, which writes the chosen parent into editModel.group;
     * saving reads the parent from here.
     */
    private final HostEditModel editModel = new HostEditModel();
    /**
     * Null for a new group, and also when the stored id was not found (loadGroup stores the null).
     * In both cases saving creates a new group.
     */
    private GroupDBModel editedGroup;
    /**
     * True from the start of the load until its callback runs. While it is set, onCreateView
     * leaves the form unbound.
     */
    private boolean loading;
    private String title;
    private SshProperties sshProperties;
    private TelnetProperties telnetProperties;
    /**
     * Non-null only while a view exists, so a load callback that arrives when there is no view
     * binds nothing.
     */
    private View formRoot;
    private MaterialEditText titleEdit;
    private FieldValidator titleValidator;
    private SshEditor sshEditor;
    private TelnetEditor telnetEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        GroupDBAdapter groupAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();
        if (bundle != null && bundle.containsKey("edit_group_model_id")) {
            loading = true;
            // If the view already exists, the callback binds it here. If the view is created
            // later, onCreateView binds it, because loading is already false.
            GroupManagerAsyncWrapperKt.requestGroupByLocalId(groupAdapter, bundle.getLong("edit_group_model_id"), group -> {
                loading = false;
                loadGroup(group);
                if (formRoot != null) {
                    bindForm(formRoot);
                }
            });
        } else if (bundle != null && bundle.containsKey("group_id")) {
            editModel.group = groupAdapter.getItemByLocalId(bundle.getLong("group_id"));
        }
    }

    private void loadGroup(GroupDBModel group) {
        editedGroup = group;
        // A missing group leaves every field unset, so the form opens blank.
        if (group == null) {
            return;
        }
        AdapterRegistry registry = AdapterRegistry.getInstance();
        title = group.getTitle();
        // A null parent id means a top-level group, so there is no parent model.
        editModel.group = group.getParentGroupId() != null
                ? registry.getGroupDBAdapter().getItemByLocalId(group.getParentGroupId()) : null;
        if (group.getSshConfigId() != null) {
            SshRemoteConfigDBModel ssh = registry.getSshConfigDBAdapter().getItemByLocalId(group.getSshConfigId());
            // If the config row is gone, the properties stay null and the ssh section starts
            // switched off.
            sshProperties = ssh != null ? ssh.convertToSshConfig() : null;
        }
        if (group.getTelnetConfigId() != null) {
            TelnetRemoteConfigDBModel telnet = registry.getTelnetConfigDBAdapter().getItemByLocalId(group.getTelnetConfigId());
            if (telnet != null) {
                // The identity is attached only when the telnet config names one and that identity
                // is found.
                IdentityDBModel identity = telnet.getIdentityId() != null
                        ? registry.getIdentityDBAdapter().getItemByLocalId(telnet.getIdentityId()) : null;
                telnetProperties = new TelnetProperties(telnet.getIdInDatabase(), telnet.getColorScheme(),
                        telnet.getFontSize(), telnet.getCharset(), telnet.getPort(),
                        identity != null ? identity.convertToIdentity() : null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        formRoot = inflater.inflate(R.layout.group_editor_fragment, container, false);
        titleEdit = formRoot.findViewById(R.id.title_edit_text);
        titleValidator = new FieldValidator(titleEdit);
        // While loading, binding waits for the load callback, which needs formRoot (set just
        // above) to be non-null.
        if (!loading) {
            bindForm(formRoot);
        }
        return setColoredBackground(formRoot);
    }

    private void bindForm(View root) {
        FragmentManager fragmentManager = getFragmentManager();
        titleEdit.setText(title);
        // Both editors start from the current parent group; later parent changes reach them
        // through the listeners set below.
        sshEditor = new SshEditor(getActivity(), fragmentManager, editModel.group, root);
        sshEditor.setProperties(sshProperties);
        sshEditor.applyConfig();
        // Groups have no hop chain, so that part of the ssh editor is hidden.
        sshEditor.setChainingHostsVisibility(View.GONE);
        telnetEditor = new TelnetEditor(getActivity(), fragmentManager, editModel.group, root);
        telnetEditor.setProperties(telnetProperties);
        telnetEditor.applyConfig();
        setupSection(root, R.id.show_hide_ssh, R.id.expandable_ssh, sshProperties != null, sshEditor::setExpanded);
        setupSection(root, R.id.show_hide_telnet, R.id.expandable_telnet, telnetProperties != null, telnetEditor::setExpanded);

        ParentGroupEditorLayout parentGroupEditor = root.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setCurrentGroupId(editedGroup != null ? editedGroup.getIdInDatabase() : null);
        parentGroupEditor.setListeners(fragmentManager, sshEditor, telnetEditor);
        parentGroupEditor.setHostEditModel(editModel);
        parentGroupEditor.setParentGroup(editModel.group);
    }

    private interface SectionToggle {
        void setExpanded(boolean expanded);
    }

    private void setupSection(View root, int switchId, int sectionId, boolean expanded, SectionToggle toggle) {
        SwitchCompat sectionSwitch = root.findViewById(switchId);
        View section = root.findViewById(sectionId);
        sectionSwitch.setOnCheckedChangeListener((button, checked) -> {
            toggle.setExpanded(checked);
            section.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        // Setting the opposite state first makes the second call a real change, so the listener
        // always runs. For example, with expanded false and the switch already off, one call alone
        // would fire nothing and the section would keep the visibility the layout gives it.
        sectionSwitch.setChecked(!expanded);
        sectionSwitch.setChecked(expanded);
    }

    /**
     * Keeps what the form holds while a picker replaces it; the form is built again from it.
     */
    @Override
    public void onDestroyView() {
        // A null sshEditor means the form was never bound (the load was still pending), so the
        // loaded values are kept.
        if (sshEditor != null) {
            title = getTitleText();
            // A collapsed section keeps its editor's config: a picker may still apply a group to it.
            sshProperties = sshEditor.isExpanded() ? sshEditor.getSshProperties() : null;
            telnetProperties = telnetEditor.isExpanded() ? telnetEditor.getTelnetProperties() : null;
        }
        // Cleared so that a load callback arriving after this does not bind views that are gone.
        formRoot = null;
        super.onDestroyView();
    }

    private String getTitleText() {
        // The title is trimmed, so "  Web  " becomes "Web" and a title of only spaces counts as
        // empty.
        return titleEdit.getText() != null ? titleEdit.getText().toString().trim() : "";
    }

    @Override
    public void setupTextWatcher() {
        titleEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // There is no activity once the fragment is detached. Invalidating the menu reruns
                // onCreateOptionsMenu, which enables save only when isFormEmpty is false.
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public boolean isFormEmpty() {
        return TextUtils.isEmpty(getTitleText());
    }

    @Override
    protected void saveHost() {
        // Nothing happens while the form is unbound. The checks short-circuit, so once the title
        // fails the editors are not validated and their errors are not shown.
        if (sshEditor == null || !titleValidator.validate(R.string.required_field, text -> !TextUtils.isEmpty(text.trim()))
                || !sshEditor.isValid() || !telnetEditor.isValid()) {
            return;
        }
        // Reusing the stored instance keeps its ids, so the save updates that group.
        GroupDBModel group = editedGroup != null ? editedGroup : new GroupDBModel(getTitleText());
        group.setTitle(getTitleText());
        group.setParentGroupDBModel(editModel.group);
        // With no parent chosen, the parent id is also set to null, so a group moved to the top
        // level drops its old parent id.
        if (editModel.group == null) {
            group.setParentGroupId(null);
        }
        group.setSshConfig(sshEditor.getSshProperties());
        group.setTelnetConfig(telnetEditor.getTelnetProperties());
        GroupActions groupActions = new GroupActions(getActivity(), null,
                AdapterRegistry.getInstance().getSyncServiceHelper());
        // Each step starts the next from its callback. The lambdas return Unit.INSTANCE because
        // Kotlin function types expect a Unit result.
        GroupManagerAsyncWrapperKt.findAndFixCycles(AdapterRegistry.getInstance().getGroupDBAdapter(), group, () -> {
            GroupManagerAsyncWrapperKt.checkRepeating(group, repeating -> {
                if (repeating) {
                    // store runs only if the user confirms the duplicate title; otherwise the form
                    // stays open and nothing is saved.
                    RepeatConfirmDialog.show(getActivity(), (dialog, which) -> store(groupActions, group));
                } else {
                    store(groupActions, group);
                }
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    private void store(GroupActions groupActions, GroupDBModel group) {
        GroupManagerAsyncWrapperKt.saveGroupAsync(groupActions, group, () -> {
            // The fragment may have been detached before the save finished; in that case there is
            // nothing to pop.
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
            return Unit.INSTANCE;
        }, error -> {
            // The error toast is skipped when the fragment no longer has an activity.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
            return Unit.INSTANCE;
        });
    }
}
