/*
 * Shared screen for creating and editing a local terminal host, with one HostEditModel linking the
 * steps. Subclasses fill the model with loadConnection, and onCreate sets its group from
 * "group_id". onCreateView binds the views and configures the spinner and path field, then
 * onViewCreated copies the model into the alias, path, tag, group, snippet, charset and font
 * editors. saveHost validates the path, stores the resolved shell path in LocalProperties and
 * builds an android-typed Host, updating the stored host when localId is not -1 or saving a new
 * one, then closes the screen. Picking a parent group merges that group's defaults into unset
 * settings.
 */
package com.server.auditor.ssh.client.ui.local.config;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.errors.ClientException;
import com.server.auditor.ssh.client.host.editor.EditorFragment;
import com.server.auditor.ssh.client.host.editor.HostEditModel;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.icons.os.OsModelType;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;
import com.server.auditor.ssh.client.utils.hostconfig.ConnectionTypeResolver;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;
import com.server.auditor.ssh.client.utils.hostconfig.TelnetHostConfigMerger;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public abstract class LocalConfigEditorBase extends EditorFragment implements CountProvider, ParentGroupEditorLayout.GroupAppliedListener {

    protected MaterialEditText aliasEditText;
    private MaterialEditText pathEditText;
    private Spinner terminalSpinner;

    protected TagsEditorLayout tagsEditor;
    protected ParentGroupEditorLayout parentGroupEditor;

    private SnippetEditorLayout snippetEditor;
    private CharsetEditorLayout charsetEditor;
    private FontEditorLayout fontEditor;

    /**
     * Shared edit state: onCreate and loadConnection fill it, bindViews and populateFields hand it
     * to the child editors, and saveHost reads it, treating a localId of -1 as a new host.
     */
    protected HostEditModel hostModel = new HostEditModel();

    private FieldValidator pathValidator;

    /**
     * Tracks the chosen shell; validatePath only demands a typed path while this is CUSTOM.
     */
    private LocalShellType shellType = LocalShellType.BASH;

    /**
     * Spinner positions are turned into LocalShellType values with fromIndex, so
     * R.array.LocalTerminal must have the same length and order as the enum.
     */
    private void setupTerminalSpinner() {
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.headerspiner,
                getActivity().getResources().getStringArray(R.array.LocalTerminal));
        adapter.setDropDownViewResource(R.layout.simple_list_item);

        terminalSpinner.setAdapter(adapter);
        // Starts on position 0; restorePath may move it later when a stored path is loaded.
        terminalSpinner.setSelection(0);
        AdapterView.OnItemSelectedListener spinnerItemListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                shellType = LocalShellType.fromIndex(arg2);
                // The hint shows the chosen shell's default path. For SH and BASH the typed text
                // is cleared, so getLocalPath2 falls back to that default, while CUSTOM keeps what
                // the user typed.
                pathEditText.setHint(shellType.getPath());
                if (shellType != LocalShellType.CUSTOM) {
                    // Clearing fires the path watcher with count 0, which does not switch the type
                    // back to CUSTOM.
                    pathEditText.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        };
        terminalSpinner.setOnItemSelectedListener(spinnerItemListener);
    }

    private void watchPathField() {
        pathEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted, so any typing or pasting switches to
                // CUSTOM and moves the spinner there, while deletions (count 0) leave the choice
                // alone. The spinner listener then sees CUSTOM and keeps the text.
                if (count > 0) {
                    shellType = LocalShellType.CUSTOM;
                    terminalSpinner.setSelection(shellType.ordinal());
                }
            }
        });
    }

    private void initPathValidator() {
        pathValidator = new FieldValidator(pathEditText);
    }

    /**
     * Resolves the shell path to store: typed text wins. An empty field maps spinner id 0 to the
     * sh path string and id 1 to the installed bash binary path; ArrayAdapter item ids equal
     * positions. With CUSTOM and an empty field the result is the empty string, which validatePath
     * rejects in the base saveHost.
     */
    protected String getLocalPath2() {
        String result = pathEditText.getEditableText().toString();
        if (TextUtils.isEmpty(result)) {
            if (terminalSpinner.getSelectedItemId() == 0) {
                result = getString(R.string.path_local_sh_hint);
            } else if (terminalSpinner.getSelectedItemId() == 1) {
                result = BinaryInstaller.getBinaryPath(getActivity(), "bash_bin");
            }
        }
        return result;
    }

    public GroupDBModel getGroup() {
        return hostModel.group;
    }

    protected void setupViews() {
        aliasEditText.setHint(R.string.local_alias_hint);
        setupTerminalSpinner();
        watchPathField();
        initPathValidator();
    }

    /**
     * Passes for SH and BASH whatever the text, and for CUSTOM only when the field is non-empty.
     */
    protected boolean validatePath() {
        return pathValidator.validate(R.string.required_field, new FieldPredicate<String>() {
            @Override
            public boolean test(String input) {
                return shellType != LocalShellType.CUSTOM || !TextUtils.isEmpty(input);
            }
        });
    }

    public void setColorScheme(String colorScheme) {
        hostModel.localProperties.setColorScheme(colorScheme);
    }

    /**
     * Reverse of getLocalPath2, mapping a stored path back to a spinner position. Example: the sh
     * hint string selects 0; the bash binary path or an empty string selects 1; any other path is
     * put into the text field and selects 2. The subtitle is stored first, so the path is kept
     * even while the spinner is not bound yet.
     */
    protected void restorePath(String path) {
        hostModel.subtitle = path;
        if (terminalSpinner != null) {
            // spinner positions follow LocalShellType: sh, bash, custom
            int index;
            if (getString(R.string.path_local_sh_hint).equals(path)) {
                index = 0;
            } else if (!BinaryInstaller.getBinaryPath(getActivity(), "bash_bin").equals(path)
                    && !TextUtils.isEmpty(path)) {
                pathEditText.setText(path);
                index = 2;
            } else {
                index = 1;
            }
            terminalSpinner.setSelection(index);
            // shellType is set directly, so validatePath sees the restored type without waiting
            // for the spinner listener.
            shellType = LocalShellType.fromIndex(index);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getLong returns 0 when "group_id" is absent, as on screens that only pass
            // "connection_bundle". Those subclasses overwrite the group afterwards through
            // loadConnection.
            Long parentId = bundle.getLong("group_id");
            hostModel.group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(parentId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // This needs the superclass to have created at least one menu item with an icon; otherwise
        // getItem(0) throws.
        menu.getItem(0).getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.local_config_editor_fragment, container, false);
        // bindViews must come before setupViews, which uses the spinner and path field it looks
        // up; values are filled later in onViewCreated.
        bindViews(root);
        setupViews();

        return setColoredBackground(root);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateFields();
    }

    @Override
    public void saveHost() {
        // An empty path with the CUSTOM shell stops the save, and the validator uses the
        // required-field message for it.
        if (!validatePath()) return;
        applyLocalPath();

        // The sh hint string serves as the hostname of every local host, and a blank alias falls
        // back to it; the SSH and telnet slots are null because only LocalProperties apply.
        Host localHost =  new Host(getString(R.string.local_alias_hint),
                TextUtils.isEmpty(getAlias()) ? getString(R.string.local_alias_hint) : getAlias(),
                null,
                null,
                hostModel.localProperties,
                getGroup(),
                hostModel.backspaceType);
        localHost.setOsModelType(OsModelType.android);

        // Hosts loaded through loadConnection carry their database id and are updated; -1 means
        // there is no stored host yet, so a new one is saved.
        if (hostModel.localId != -1) {
            localHost.setId(hostModel.localId);
            try {
                // A full sync starts only when updateHost returns true. A ClientException is
                // reported to Crashlytics, and the screen still closes below.
                boolean listEdited = AdapterRegistry.getInstance().getSyncManager(
                        AdapterRegistry.getInstance().getSyncServiceHelper()).updateHost(
                                hostModel.localId, localHost,
                                null, tagsEditor.getTagsList());

                if (listEdited) {
                    AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
                }
            } catch (ClientException e) {
                Crashlytics.logException(e);
            }
        } else {
            AdapterRegistry.getInstance().getSyncManager(
                        AdapterRegistry.getInstance().getSyncServiceHelper())
                    .saveHost(localHost, null, tagsEditor.getTagsList());
        }
        
        // The fragment manager is null once the fragment is detached, in which case closing is
        // skipped.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Copies the edit model into the widgets once the views exist. Missing LocalProperties are
     * replaced by defaults first, because every editor below reads them. restorePath runs only for
     * a non-empty subtitle; otherwise the spinner keeps position 0.
     */
    protected void populateFields() {
        if (hostModel.localProperties == null) {
            setLocalProperties(new LocalProperties());
        }

        setAlias(hostModel.alias);
        snippetEditor.setConfig(hostModel.localProperties);
        snippetEditor.setStartupSnippet(hostModel.localProperties.getStartupSnippet(), false, false, "");
        setColorScheme(hostModel.localProperties.getColorScheme());
        Integer fontSize = hostModel.localProperties.getFontSize();
        // A stored font size of 0 is normalised to null, so 0 and unset are treated alike.
        if (fontSize != null && fontSize == 0) fontSize = null;
        hostModel.localProperties.setFontSize(fontSize);

        parentGroupEditor.setHostEditModel(hostModel);
        charsetEditor.setConfig(hostModel.localProperties);
        charsetEditor.setCharset(hostModel.localProperties.getCharset(), false, null);
        fontEditor.setConfig(hostModel.localProperties);
        fontEditor.setFontSizeAndColor(hostModel.localProperties.getColorScheme(), false, null);
        tagsEditor.setSelectedTags(hostModel.tags);
        if (!TextUtils.isEmpty(hostModel.subtitle)){
            restorePath(hostModel.subtitle);
        }
        if (hostModel.group != null) {
            parentGroupEditor.setParentGroup(hostModel.group);
        }
    }

    /**
     * Writes the resolved path into LocalProperties just before saving, creating them if
     * populateFields has not.
     */
    protected void applyLocalPath() {
        if (hostModel.localProperties == null) {
            setLocalProperties(new LocalProperties());
        }
        hostModel.localProperties.setLocalPath(getLocalPath2());
    }

    public String getAlias() {
        return aliasEditText.getText().toString();
    }

    /**
     * Looks up every child view and wires the editor layouts to the fragment manager and the
     * shared hostModel; the parent group editor reports choices back through onGroupApplied.
     */
    protected void bindViews(View root) {
        aliasEditText = (MaterialEditText) root.findViewById(R.id.alias_edit_text);

        fontEditor = (FontEditorLayout) root.findViewById(R.id.local_font_editor_layout);
        fontEditor.setFragmentManagerAndGroup(getFragmentManager(), null);

        charsetEditor = (CharsetEditorLayout) root.findViewById(R.id.local_charset_editor_layout);
        charsetEditor.setFragmentAndGroup(getFragmentManager(), null);
        charsetEditor.setUnderlineVisibible(false);

        parentGroupEditor = (ParentGroupEditorLayout) root.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setListeners(getFragmentManager(), null, null);
        parentGroupEditor.setHostEditModel(hostModel);
        parentGroupEditor.setOnGroupAppliedListener(this);

        tagsEditor = (TagsEditorLayout) root.findViewById(R.id.tags_editor_layout);
        tagsEditor.setFragmentManager(getFragmentManager());
        tagsEditor.setHostEditModel(hostModel);

        snippetEditor = (SnippetEditorLayout) root.findViewById(R.id.snippet_editor_layout);
        snippetEditor.setHostContext(getFragmentManager(), null);
        // Tapping the snippet editor opens OnboardingActivity with request code 100; the cast
        // requires the view's context to be an Activity.
        snippetEditor.setOnClickListener(v -> {
            Activity activity = (Activity) v.getContext();
            OnboardingActivity.start(activity, 100);
        });

        pathEditText = (MaterialEditText) root.findViewById(R.id.path_local_edit_text);

        terminalSpinner = (Spinner) root.findViewById(R.id.localTerminalSpinner);
    }

    /**
     * Replaces any existing arguments with the connection under "connection_bundle", which
     * subclasses read back in onCreate; such screens therefore carry no "group_id".
     */
    protected static Fragment setConnectionArgs(Fragment localSshEditFragment, Connection connection) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connection_bundle", connection);
        localSshEditFragment.setArguments(bundle);

        return localSshEditFragment;
    }

    /**
     * Updates the model and the field together; getAlias later reads the field, not the model.
     */
    public void setAlias(String alias) {
        hostModel.alias = alias;
        aliasEditText.setText(alias);
    }

    public void setLocalProperties(LocalProperties localProperties) {
        hostModel.localProperties = localProperties;
    }

    /**
     * Fills hostModel from a connection before the views exist, and populateFields then shows it.
     * Only a Host supplies localId, so other connection types leave the model's default id in
     * place. The connection must carry LocalProperties, since getLocalPath is called on them
     * directly.
     */
    public void loadConnection(Connection conn) {
        if (conn instanceof Host) {
            hostModel.localId = conn.getId();
        }
        setLocalProperties(conn.getLocalProperties());
        hostModel.alias = conn.getAlias();
        hostModel.tags = TagsEditorLayout.getTagsForConnection(conn);
        hostModel.subtitle = conn.getLocalProperties().getLocalPath();

        // The group comes from the stored host record found by the connection's id, not from the
        // connection object.
        hostModel.group = findGroupFor(conn);

        hostModel.backspaceType = conn.getBackspaceType();
    }

    @Override
    public void onGroupApplied(GroupDBModel group) {
        applyGroupDefaults(group);
    }

    @Override
    public boolean isFormEmpty() {
        return false;
    }

    @Override
    public void setupTextWatcher() {

    }

    /**
     * Two lookups: the host row by local id, then its group by group id; a missing host or a host
     * without a group yields null.
     */
    private GroupDBModel findGroupFor(Connection connection) {
        HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDBAdapter()
                .getItemByLocalId(connection.getId());
        if (hostDBModel == null ||
                hostDBModel.getGroupId() == null) return null;
        return AdapterRegistry.getInstance()
                .getGroupDBAdapter().getItemByLocalId(hostDBModel.getGroupId());
    }

    /**
     * Merges defaults inherited from the chosen group into unset local settings. The group's
     * connection type picks the merger: both_ssh_telnet and ssh collect SSH properties, telnet
     * collects telnet properties, and any other type or a null group leaves nothing to merge.
     * Example: with an empty charset the group's charset is applied; the font editor takes the
     * group's color scheme when either font size or color scheme is missing; the startup snippet
     * is offered for merging whenever group properties exist.
     */
    public void applyGroupDefaults(GroupDBModel group) {
        String title = group != null ? group.getTitle() : null;

        ConnectionProperties groupProperties = null;
        if (group != null) {
            ConnectionType type = ConnectionTypeResolver.resolveConnectionType(group.getIdInDatabase());
            switch (type) {
                case both_ssh_telnet:
                case ssh:
                    groupProperties = SshHostConfigMerger.collectSshProperties(group.getIdInDatabase());
                    break;
                case telnet:
                    groupProperties = TelnetHostConfigMerger.collectTelnetProperties(group.getIdInDatabase());
                    break;
            }
        }

        if (groupProperties != null) {
            if (TextUtils.isEmpty(hostModel.localProperties.getCharset())) {
                charsetEditor.setCharset(groupProperties.getCharset(), true, null);
            }
            if (hostModel.localProperties.getFontSize() == null
                    || TextUtils.isEmpty(hostModel.localProperties.getColorScheme())) {
                fontEditor.setFontSizeAndColor(groupProperties.getColorScheme(), true, null);
            }
            snippetEditor.setMergeStartupSnippet(groupProperties.getStartupSnippet());
        }
    }
}
