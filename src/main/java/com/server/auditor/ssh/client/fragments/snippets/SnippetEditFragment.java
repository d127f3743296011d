/*
 * Edits a command snippet: its title, its script, a close-after-run flag and the set of hosts
 * linked to it as defaults. onCreate loads the stored host links, onStart fills the fields once
 * per view, and the hosts picker replaces the selection through a listener. saveGroup validates
 * the script, posts or puts the snippet, then compares the stored links with the selection,
 * deleting stored links that are no longer chosen and posting new ones. It then closes the editor,
 * starts a full sync and posts the saved snippet on the event bus.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.host.editor.BaseEditorFragment;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapterAbstract;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies its title through getCount and reports an empty script through isNameEmpty.
 */
public class SnippetEditFragment extends BaseEditorFragment implements CountProvider {

    private EditText titleInput;
    private MaterialEditText scriptInput;
    private FieldValidator validator;
    private SwitchCompat closeAfterRunSwitch;
    private ViewGroup hostsPickerLayout;
    private SnippetDBModel snippetModel;
    /**
     * Link rows between this snippet and its chosen hosts; compared with stored links in saveGroup
     * via equals, through removeAll.
     */
    private List<SnippetHostDBModel> selectedHosts = new ArrayList<>();
    /**
     * Reset in onCreateView so a new view is filled once from the model and later starts only
     * refresh the host label.
     */
    private boolean fieldsPopulated;

    private void initValidator() {
        validator = new FieldValidator(scriptInput);
    }

    /**
     * Blocked only for a shared snippet when the current user is not the team owner.
     */
    private boolean isReadOnly() {
        return snippetModel != null
                && snippetModel.isShared()
                && !TermiusStorage.getInstance().isTeamOwner();
    }

    /**
     * Shows the chosen hosts as a comma list, using each host's alias and falling back to its host
     * field; links whose host no longer resolves are left out. For example, hosts aliased "web"
     * and an unaliased host "db" give "web, db".
     */
    private void updateHostsLabel() {
        TextView hostsTextView = hostsPickerLayout.findViewById(R.id.default_hosts_picker);
        if (hostsTextView != null) {
            hostsTextView.setText(null);
            StringBuilder sb = new StringBuilder();
            HostsDBAdapter adapter = AdapterRegistry.getInstance().getHostsDBAdapter();
            for (SnippetHostDBModel model : selectedHosts) {
                BaseConnection host = adapter.getApplicationModel(model.getHostId());
                if (host == null) {
                    continue;
                }

                if (sb.length() > 0) {
                    sb.append(", ");
                }

                if (!TextUtils.isEmpty(host.getAlias())) {
                    sb.append(host.getAlias());
                } else {
                    sb.append(host.getHost());
                }
            }
            final RelativeLayout clearButtonLayout = hostsPickerLayout
                    .findViewById(R.id.clear_defaults_button_layout);
            final ImageButton clearButton = hostsPickerLayout
                    .findViewById(R.id.clear_defaults_image_button);
            // A non-zero theme id swaps in the green circle background for the clear button.
            if (TermiusStorage.getInstance().getThemeId() != 0) {
                clearButton.setBackground(getActivity().getResources().getDrawable(R.drawable.circle_btn_selector_green));
            }
            // The clear button appears only when at least one host is chosen; it empties the
            // selection without touching stored links until save.
            if (selectedHosts.size() != 0) {
                clearButtonLayout.setVisibility(View.VISIBLE);
                clearButton.setOnClickListener(v -> {
                    clearButtonLayout.setVisibility(View.GONE);
                    selectedHosts.clear();
                    hostsTextView.setText(null);
                });
            } else {
                clearButtonLayout.setVisibility(View.GONE);
            }

            hostsTextView.setText(sb.toString());
        }
    }

    private boolean isScriptValid() {
        // Fails with the required-field message when the script is empty.
        return validator.validate(R.string.required_field, new FieldPredicate<String>() {
            @Override
            public boolean test(String input) {
                return !TextUtils.isEmpty(input);
            }
        });
    }

    /**
     * Copies server id, update time, database id and shared flag from the loaded snippet, so a
     * save updates that record rather than adding another.
     */
    private SnippetDBModel buildModel() {
        SnippetDBModel model = new SnippetDBModel(titleInput.getText().toString(),
                scriptInput.getText().toString(), closeAfterRunSwitch.isChecked());
        if (snippetModel != null) {
            model.setIdOnServer(snippetModel.getIdOnServer());
            model.setUpdatedAtTime(snippetModel.getUpdatedAtTime());
            model.setIdInDatabase(snippetModel.getIdInDatabase());
            model.setShared(snippetModel.isShared());
        }
        return model;
    }

    private void populateFields() {
        if (snippetModel != null) {
            titleInput.setText(snippetModel.getTitle());
            scriptInput.setText(snippetModel.getExpression());
            closeAfterRunSwitch.setChecked(snippetModel.getCloseAfterRunDefault());
        }
        updateHostsLabel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            snippetModel = getArguments().
                    getParcelable("bundle_snippet_key");
            // Only a snippet already stored (database id above 0) can have links; rows with status
            // 2 are excluded.
            if (snippetModel != null && snippetModel.getIdInDatabase() > 0) {
                SnippetItem snippet = new SnippetItem(snippetModel);
                String filter = String.format("%s=%s and %s!=%s",
                        "snippet_id", snippet.getId(),
                        "status", 2);
                List<SnippetHostDBModel> hostsForSnippet = AdapterRegistry
                        .getInstance()
                        .getSnippetHostDBAdapter()
                        .getItemList(filter);
                selectedHosts.addAll(hostsForSnippet);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.snippet_edit_fragment, container, false);
        titleInput = root.findViewById(R.id.editForTitleOfSnippet);
        scriptInput = root.findViewById(R.id.editForSnippetScript);

        closeAfterRunSwitch = root.findViewById(R.id.close_after_run_default);

        hostsPickerLayout = root.findViewById(R.id.default_hosts_picker_layout);
        hostsPickerLayout.setOnClickListener(this::openHostsPicker);

        initValidator();
        fieldsPopulated = false;
        return wrapContent(root);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fills fields only on the first start of this view, so text typed before the hosts picker
        // was opened is not reset on return.
        if (!fieldsPopulated) {
            populateFields();
            fieldsPopulated = true;
        } else {
            updateHostsLabel();
        }
    }

    @Override
    public int getCount() {
        // A null model means a new snippet.
        return snippetModel == null
                ? R.string.snippet_new
                : R.string.snippet_edit;
    }

    @Override
    public void addTextWatcher() {
        // Each script edit invalidates the options menu so it is rebuilt against the new text.
        scriptInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void saveGroup() {
        if (isReadOnly()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.alert_edit_only_owner)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // An empty script shows the required-field error and stops the save.
        if (!isScriptValid()) {
            return;
        }

        SnippetDBModel snippet = buildModel();
        if (snippetModel == null) {
            // A new snippet's id is known only after it is posted, so it is written into every
            // chosen link before the links are saved.
            long snippetId = AdapterRegistry
                    .getInstance()
                    .getSnippetApiAdapter()
                    .postItem(snippet);
            for (SnippetHostDBModel hostModel : selectedHosts) {
                hostModel.setSnippetId(snippetId);
            }
        } else {
            AdapterRegistry
                    .getInstance()
                    .getSnippetApiAdapter()
                    .putItem(snippet);
        }

        // save hosts for snippet
        ApiAdapterAbstract apiAdapter = AdapterRegistry
                .getInstance()
                .getSnippetHostApiAdapter();
        SnippetItem snippetItem = new SnippetItem(snippet);
        // Re-reads the stored links with the same filter as onCreate, to diff against the current
        // selection.
        String filter = String.format("%s=%s and %s!=%s",
                "snippet_id", snippetItem.getId(),
                "status", 2);
        List<SnippetHostDBModel> hostsForSnippet = AdapterRegistry
                .getInstance()
                .getSnippetHostDBAdapter()
                .getItemList(filter);

        // Stored but no longer chosen links are deleted, and chosen links not yet stored are
        // posted. For example, stored {A, B} and selected {B, C} delete A and post C, leaving B
        // untouched.
        List<SnippetHostDBModel> itemsToRemove = new ArrayList<>();
        itemsToRemove.addAll(hostsForSnippet);
        itemsToRemove.removeAll(selectedHosts);
        List<SnippetHostDBModel> itemsToCreate = new ArrayList<>();
        itemsToCreate.addAll(selectedHosts);
        itemsToCreate.removeAll(hostsForSnippet);

        for (SnippetHostDBModel snippetHost : itemsToRemove) {
            apiAdapter.deleteItem(snippetHost);
        }

        for (SnippetHostDBModel snippetHost : itemsToCreate) {
            apiAdapter.postItem(snippetHost);
        }
        getActivity().getSupportFragmentManager().popBackStack();
        AdapterRegistry
                .getInstance()
                .getSyncServiceHelper()
                .startFullSync();
        EventBusHolder.getEventBus().post(new SnippetItemWrapper(new SnippetItem(snippet)));
    }

    @Override
    public boolean isNameEmpty() {
        // Empty means a script of zero characters; the title is not checked.
        return scriptInput.getText().length() < 1;
    }

    /**
     * Uses the same argument key as the port-knocking editor; a null snippet leaves no arguments,
     * so getCount shows the new-snippet title.
     */
    public static SnippetEditFragment newInstance(SnippetDBModel snippet) {
        SnippetEditFragment fragment = new SnippetEditFragment();
        if (snippet != null) {
            Bundle args = new Bundle();
            args.putParcelable("bundle_snippet_key", snippet);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Hands the picker the current selection, and the snippet when one was loaded. The picker is
     * added on top of this fragment with a back-stack entry, and its listener replaces the
     * selection and pops back.
     */
    private void openHostsPicker(View view) {
        DefaultHostsPickerFragment hostsPickerFragment = new DefaultHostsPickerFragment();
        if (snippetModel != null) {
            hostsPickerFragment.setItem(new SnippetItem(snippetModel));
        }
        hostsPickerFragment.setHosts(selectedHosts);
        hostsPickerFragment.setListener(new HostsSelectionListener() {
            @Override
            public void onHostsSelected(List<SnippetHostDBModel> hosts) {
                selectedHosts.clear();
                selectedHosts.addAll(hosts);
                updateHostsLabel();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        FragmentTransaction pageTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        pageTransaction.add(R.id.content_frame, hostsPickerFragment);
        pageTransaction.addToBackStack(null);
        pageTransaction.commit();
    }

    /**
     * Receives the full new set of chosen links, which replaces the previous selection.
     */
    public interface HostsSelectionListener {
        void onHostsSelected(List<SnippetHostDBModel> hosts);
    }
}
