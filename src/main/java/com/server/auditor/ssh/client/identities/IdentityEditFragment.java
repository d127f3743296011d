/*
 * Builds the identity form. onCreate loads the edited identity by the id stored in the arguments.
 * onCreateView fills a key spinner from the stored keys and the text fields from that identity,
 * and saveGroup turns the fields back into an IdentityDBModel. Arguments exist only after
 * setEditedIdentity, so without them identity stays null and the form saves a new identity. The
 * keys list is shared between building the spinner and saving, where a spinner position is mapped
 * back to a key.
 */
package com.server.auditor.ssh.client.identities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.host.editor.BaseEditorFragment;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.utils.EventBusHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates or edits a saved identity: its title, username, password and SSH key. Saving stores it
 * through the sync API adapter, tells the keychain and starts a full sync.
 */
public class IdentityEditFragment extends BaseEditorFragment implements CountProvider {

    /**
     * Zero when no identity is edited; saveGroup looks up a stored row only for a positive id.
     */
    private long identityId;
    private Identity identity;
    /**
     * Stored keys in spinner order, offset by one: spinner position 0 is the no-key entry, so
     * position p maps to keys.get(p - 1).
     */
    private final List<SshKeyDBModel> keys = new ArrayList<>();
    private EditText titleInput, usernameInput, passwordInput;
    private Spinner keySpinner;

    /**
     * Without a call the form makes a new identity. The identity is read again by its id.
     */
    public void setEditedIdentity(long identityId, Identity identity) {
        Bundle args = new Bundle();
        args.putLong("identity_id", identityId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            identityId = getArguments().getLong("identity_id");
            identity = AdapterRegistry.getInstance().getIdentityDBAdapter().getApplicationModel(identityId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.identity_edit_fragment, container, false);
        titleInput = root.findViewById(R.id.identity_label);
        usernameInput = root.findViewById(R.id.username_edit_text);
        passwordInput = root.findViewById(R.id.editForPassword);
        keySpinner = root.findViewById(R.id.identity_key_spinner);

        List<String> keyTitles = new ArrayList<>();
        keyTitles.add(getString(R.string.no_key));
        int selected = 0;
        // Cleared first because onCreateView runs again when the view is recreated, and appending
        // twice would shift the list against the spinner entries.
        keys.clear();
        for (SshKeyDBModel key : AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted()) {
            keys.add(key);
            keyTitles.add(key.getLabel());
            if (identity != null && identity.getSshKey() != null
                    && identity.getSshKey().getIdInDatabase() == key.getIdInDatabase()) {
                // Taken after the add, so the size equals the spinner position. If the matching
                // key is the third stored key, keys.size() is 3, and spinner position 3 maps back
                // to keys.get(2).
                selected = keys.size();
            }
        }
        ArrayAdapter<String> keyAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, keyTitles);
        keyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keySpinner.setAdapter(keyAdapter);
        keySpinner.setSelection(selected);

        // Filled only on a fresh start; after recreation the fields keep the text the user had
        // typed, which the stored values would overwrite.
        if (identity != null && savedInstanceState == null) {
            titleInput.setText(identity.getTitle());
            usernameInput.setText(identity.getUsername());
            passwordInput.setText(identity.getPassword());
        }
        return wrapContent(root);
    }

    @Override
    public boolean isNameEmpty() {
        // Also true before onCreateView, while the field is still null.
        return titleInput == null || TextUtils.isEmpty(titleInput.getText());
    }

    @Override
    public void addTextWatcher() {
        // Needs titleInput, so it works only once onCreateView has run.
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the options menu on every change to the title.
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    /**
     * A shared identity can be changed only by the team owner.
     */
    @Override
    protected void saveGroup() {
        IdentityDBModel stored = identityId > 0
                ? AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByLocalId(identityId) : null;
        // Returns before anything is saved, so the form stays open with its edits.
        if (stored != null && stored.isShared() && !TermiusStorage.getInstance().isTeamOwner()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.alert_edit_only_owner)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        int keyPosition = keySpinner.getSelectedItemPosition();
        // Null when the no-key entry at position 0 is chosen.
        Long keyId = keyPosition > 0 ? keys.get(keyPosition - 1).getIdInDatabase() : null;
        // Only the title is trimmed; username and password are kept exactly as typed.
        IdentityDBModel model = new IdentityDBModel(usernameInput.getText().toString(),
                passwordInput.getText().toString(), titleInput.getText().toString().trim(), keyId, true);
        // Copying the database id, server id, update time and shared flag makes putItem update the
        // existing record rather than create a new one.
        if (stored != null) {
            model.setIdInDatabase(stored.getIdInDatabase());
            model.setIdOnServer(stored.getIdOnServer());
            model.setUpdatedAtTime(stored.getUpdatedAtTime());
            model.setShared(stored.isShared());
            AdapterRegistry.getInstance().getIdentityApiAdapter().putItem(model);
        } else {
            AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(model);
        }
        getFragmentManager().popBackStack();
        EventBusHolder.getEventBus().post(new KeychainFragment.IdentityUpdateEvent());
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    @Override
    public int getCount() {
        // Returns a string resource id for the screen title, not a count.
        return identity == null ? R.string.new_identity : R.string.edit_identity;
    }
}
