/*
 * Provides a compound form view that edits SSH credentials: a username, a password, and optionally
 * a linked identity and an SSH key. Constructors read two boolean attributes, then initViews
 * inflates the layout and attaches click and text listeners. Each edit or pick updates the shared
 * identity field, and identityChangedListener receives the result of getIdentity. Values inherited
 * from a parent group arrive through setMergeIdentity and are shown as hints plus a row naming the
 * group, without being stored as the form's own value. The identity and key pickers need
 * setFragmentHost to have been called first, because they push fragments onto that
 * FragmentManager.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.StyleableIds;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.identities.IdentitySelectionFragment;
import com.server.auditor.ssh.client.identities.SelectKeyFragment;
import com.server.auditor.ssh.client.fonts.ListSelectorFragment;
import com.server.auditor.ssh.client.keymanager.LocalIdentifiable;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.SshUriBuilder;
import com.server.auditor.ssh.client.utils.animations.FlipAnimation;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public class IdentityEditorLayout extends LinearLayout {
    private final Context context;
    private LinearLayout inheritedUsernameLayout;
    private LinearLayout inheritedPasswordLayout;
    private LinearLayout inheritedKeyLayout;
    private LinearLayout inheritedIdentityLayout;
    private AppCompatTextView inheritedIdentityTitle;
    private AppCompatTextView inheritedKeyTitle;
    private AppCompatTextView inheritedUsernameTitle;
    private AppCompatTextView inheritedPasswordTitle;
    /**
     * Group title shown in the username and password inherited rows; it is set only by
     * setMergeIdentity, and while it stays empty the two inherited watchers never show those rows.
     */
    private String inheritedTitle = "";

    private LinearLayout rootLayout;
    private MaterialEditText usernameEditText;
    private View identityLabel;
    private View identityDivider;
    private AppCompatTextView identityTextView;
    private RelativeLayout flipIdentityLayout;
    private ImageButton attachIdentityButton;
    private ImageButton detachIdentityButton;
    private LinearLayout passwordAndKeyLayout;
    private MaterialEditText passwordEditText;
    private ConstraintLayout keyLayout;
    private AppCompatTextView keyTextView;
    private RelativeLayout flipKeyLayout;
    private ImageView attachKeyButton;
    private ImageView detachKeyButton;

    /**
     * Read from styled attribute index 0; it controls whether the key row is shown and whether a
     * key counts as a credential in hasAnyCredentials.
     */
    private boolean showKeyField;
    /**
     * Read from styled attribute index 1; it only controls the visibility of the identity attach
     * and detach buttons.
     */
    private boolean showIdentityField;
    /**
     * The form's own value; it stays null until credentials are typed, a key is picked or an
     * identity is set, and a visible identity here is never overwritten from the fields.
     */
    private Identity identity;
    /**
     * Last identity given to setMergeIdentity; the detach-identity button uses it to go back to
     * showing the inherited identity.
     */
    private Identity mergeIdentity;
    private SshProperties mergeProperties = new SshProperties(null, null, null, null, new Identity(), null, null);

    private IdentityChangedListener identityChangedListener;

    private FragmentManager fragmentHost;
    private GroupDBModel group;
    /**
     * One watcher shared by both edit texts; setIdentity(Identity) detaches it while it writes the
     * fields programmatically.
     */
    private TextWatcher identityWatcher;

    /**
     * Sent as the "hide_shared" argument to both picker fragments; it defaults to true until
     * setHideShared changes it.
     */
    private boolean hideShared = true;

    /**
     * With no attributes both show flags keep their default of false, so the identity buttons and
     * the key row are hidden.
     */
    public IdentityEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public IdentityEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Both flags must be read before initViews, which uses them once to set visibility, and
        // the array is recycled right after the reads.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.IdentityEditorLayout);
        showKeyField = typedArray.getBoolean(0, false);
        showIdentityField = typedArray.getBoolean(1, false);
        typedArray.recycle();

        initViews();
    }

    public IdentityEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.IdentityEditorLayout, defStyleAttr, 0);
        showKeyField = typedArray.getBoolean(0, false);
        showIdentityField = typedArray.getBoolean(1, false);
        typedArray.recycle();

        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout to this view and returns this view,
        // which is why the cast to LinearLayout holds.
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.identity_editor_item_layout, this);
        inheritedUsernameLayout = rootLayout.findViewById(R.id.inherited_title_username_layout);
        inheritedPasswordLayout = rootLayout.findViewById(R.id.inherited_title_password_layout);
        inheritedKeyLayout = rootLayout.findViewById(R.id.inherited_title_key_layout);
        inheritedIdentityLayout = rootLayout.findViewById(R.id.inherited_title_identity_layout);
        inheritedIdentityTitle = rootLayout.findViewById(R.id.inherited_identity_title);
        inheritedKeyTitle = rootLayout.findViewById(R.id.inherited_key_title);
        inheritedUsernameTitle = rootLayout.findViewById(R.id.inherited_username_title);
        inheritedPasswordTitle = rootLayout.findViewById(R.id.inherited_password_title);
        ConstraintLayout usernameLayout = rootLayout.findViewById(R.id.username_layout);
        usernameEditText = rootLayout.findViewById(R.id.username_edit_text);
        identityLabel = rootLayout.findViewById(R.id.identity_label);
        identityDivider = rootLayout.findViewById(R.id.identity_divider);
        identityTextView = rootLayout.findViewById(R.id.identity_text_view);
        flipIdentityLayout = rootLayout.findViewById(R.id.flip_animation_identity_layout);
        attachIdentityButton = rootLayout.findViewById(R.id.attach_identity_button);
        detachIdentityButton = rootLayout.findViewById(R.id.detach_identity_button);
        passwordAndKeyLayout = rootLayout.findViewById(R.id.password_and_key_layout);
        passwordEditText = rootLayout.findViewById(R.id.password_edit_text);
        identityWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Rebuilds the identity from the fields after each edit, so the listener always
            // receives the current username, password and key together.
            @Override
            public void afterTextChanged(Editable s) {
                if (identityChangedListener != null) {
                    identityChangedListener.onIdentityChanged(getIdentity());
                }
            }
        };
        usernameEditText.addTextChangedListener(identityWatcher);
        passwordEditText.addTextChangedListener(identityWatcher);

        keyLayout = rootLayout.findViewById(R.id.key_layout);
        keyTextView = rootLayout.findViewById(R.id.key_text_view);
        flipKeyLayout = rootLayout.findViewById(R.id.flip_animation_key_layout);
        attachKeyButton = rootLayout.findViewById(R.id.attach_key_button);
        detachKeyButton = rootLayout.findViewById(R.id.detach_key_button);

        // Visibility is applied only here, so later changes to the show flags do not affect these
        // views.
        flipIdentityLayout.setVisibility(showIdentityField ? View.VISIBLE : View.GONE);
        keyLayout.setVisibility(showKeyField ? View.VISIBLE : View.GONE);

        // A single listener instance serves all five clickable views and dispatches on the view
        // id.
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        attachIdentityButton.setOnClickListener(buttonClickListener);
        detachIdentityButton.setOnClickListener(buttonClickListener);

        keyLayout.setOnClickListener(buttonClickListener);
        attachKeyButton.setOnClickListener(buttonClickListener);
        detachKeyButton.setOnClickListener(buttonClickListener);

        // Every validation method below tests only the username field, through this validator.
        fieldValidator = new FieldValidator(usernameEditText);
    }

    /**
     * The key lives only on the identity, so a null identity always means no own key.
     */
    @Nullable
    private SshKeyDBModel getSshKey() {
        return identity != null ? identity.getSshKey() : null;
    }

    private void setPassword(String password) {
        passwordEditText.setText(password);
    }

    /**
     * Creates an empty Identity when none exists, so picking a key on an empty form still produces
     * an identity that holds it.
     */
    private void setSshKey(@Nullable SshKeyDBModel sshKey) {
        if (identity == null) {
            identity = new Identity();
        }
        identity.setSshKey(sshKey);
    }

    private void setUsername(String username) {
        usernameEditText.setText(username);
    }

    /**
     * Syncs the identity from the fields before returning; the result is null when there is no
     * identity and hasAnyCredentials is false.
     */
    public Identity getIdentity() {
        updateIdentityFromFields();
        return identity;
    }

    public String getPassword() {
        return passwordEditText.getText().toString();
    }

    public String getUsername() {
        return usernameEditText.getText().toString();
    }

    /**
     * Requires a non-null identity. The watcher is removed first because the field is assigned
     * before setUsername; otherwise setText would fire it, and updateIdentityFromFields would copy
     * the still-old password text into the new identity. updateKey with showInherited false then
     * stores the key and notifies the listener once.
     */
    public void setIdentity(Identity identity) {
        usernameEditText.removeTextChangedListener(identityWatcher);
        passwordEditText.removeTextChangedListener(identityWatcher);
        this.identity = identity;
        setUsername(identity.getUsername());
        setPassword(identity.getPassword());
        updateKey(identity.getSshKey(), false, false, "");
        usernameEditText.addTextChangedListener(identityWatcher);
        passwordEditText.addTextChangedListener(identityWatcher);
    }

    private boolean hasIdentity() {
        return identity != null;
    }

    /**
     * A key counts as a credential only when the key row is shown; with the row hidden, a form
     * holding only a key reports no credentials.
     */
    private boolean hasAnyCredentials() {
        if (showKeyField) {
            return !TextUtils.isEmpty(getUsername()) ||
                    !TextUtils.isEmpty(getPassword()) ||
                    getSshKey() != null;
        } else {
            return !TextUtils.isEmpty(getUsername()) ||
                    !TextUtils.isEmpty(getPassword());
        }
    }

    private void showPasswordAndKeyLayout() {
        passwordAndKeyLayout.setVisibility(View.VISIBLE);
    }

    private void hidePasswordAndKeyLayout() {
        passwordAndKeyLayout.setVisibility(View.GONE);
    }

    /**
     * Replaces content_frame and adds to the back stack, so the popBackStack in the selection
     * callback returns to this form.
     */
    private void openKeyPicker() {
        SelectKeyFragment selectKeyFragment = new SelectKeyFragment();
        Bundle args = new Bundle();
        args.putBoolean("hide_shared", hideShared);
        selectKeyFragment.setArguments(args);
        selectKeyFragment.setSelectionListener(new ListSelectorFragment.SelectionListener<Object>() {
            @Override
            public void onItemSelected(Object item) {
                // Stays -1 when the item is neither type; the key is applied only when the adapter
                // lookup returns a model.
                long localId = -1;
                if (item instanceof LocalIdentifiable) {
                    localId = ((LocalIdentifiable) item).getLocalId();
                } else if (item instanceof Identity) {
                    localId = ((Identity) item).getId();
                }
                SshKeyDBModel sshKeyDBModel = AdapterRegistry
                        .getInstance()
                        .getSshKeyDBAdapter()
                        .getItemByLocalId(localId);
                if (sshKeyDBModel != null) {
                    // showInherited false stores the picked key as the form's own key and notifies
                    // the listener, and animate flips the attach and detach buttons.
                    updateKey(sshKeyDBModel, false, true, "");
                }
                // Runs even when nothing was found, so the picker is closed after every selection.
                fragmentHost.popBackStack();
            }
        });

        FragmentTransaction transaction = fragmentHost.beginTransaction();
        transaction.replace(R.id.content_frame, selectKeyFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void openIdentityPicker() {
        IdentitySelectionFragment identitySelectionFragment = new IdentitySelectionFragment();
        Bundle args = new Bundle();
        args.putBoolean("hide_shared", hideShared);
        identitySelectionFragment.setArguments(args);
        identitySelectionFragment.setSelectionListener(new ListSelectorFragment.SelectionListener<Object>() {
            @Override
            public void onItemSelected(Object item) {
                long localId = -1;
                if (item instanceof LocalIdentifiable) {
                    localId = ((LocalIdentifiable) item).getLocalId();
                } else if (item instanceof Identity) {
                    localId = ((Identity) item).getId();
                }
                // Same back-stack flow as the key picker, but the selection is resolved to an
                // identity row.
                IdentityDBModel identityDBModel = AdapterRegistry
                        .getInstance()
                        .getIdentityDBAdapter()
                        .getItemByLocalId(localId);
                if (identityDBModel != null) {
                    SshKeyDBModel sshKeyDBModel = null;
                    // A null key id means the stored identity has no key, and it is loaded with a
                    // null key.
                    if (identityDBModel.getSshKeyId() != null) {
                        sshKeyDBModel = AdapterRegistry
                                .getInstance()
                                .getSshKeyDBAdapter()
                                .getItemByLocalId(identityDBModel.getSshKeyId());
                    }
                    // canChange false makes the picked identity the form's own value and notifies
                    // the listener, while animate flips the identity buttons.
                    setIdentity(new Identity(
                            identityDBModel.getTitle(),
                            identityDBModel.getUsername(),
                            identityDBModel.getPassword(),
                            sshKeyDBModel,
                            identityDBModel.getIdInDatabase(),
                            true), false, true);
                }
                fragmentHost.popBackStack();
            }
        });

        FragmentTransaction transaction = fragmentHost.beginTransaction();
        transaction.replace(R.id.content_frame, identitySelectionFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * A visible identity is never touched here, since its fields are hidden and disabled. When
     * there is no identity, one is created only if hasAnyCredentials is true, so an empty form
     * keeps a null identity. For example, typing "root" with an empty password and no key creates
     * Identity("root", "", null, false).
     */
    public void updateIdentityFromFields() {
        if (hasIdentity()) {
            if (!identity.isVisible()) {
                identity.setUsername(getUsername());
                identity.setPassword(getPassword());
                // getSshKey reads the same identity, so this assignment keeps the current key.
                identity.setSshKey(getSshKey());
            }
        } else {
            if (hasAnyCredentials()) {
                identity = new Identity(getUsername(), getPassword(), getSshKey(), false);
            }
        }
    }

    private FieldValidator fieldValidator;

    /**
     * Applies only the URI format rule to the username text and reports the outcome under
     * error_incorrect_format.
     */
    public boolean validateFormat() {
        return fieldValidator.validate(
                R.string.error_incorrect_format,
                new FieldPredicate<String>() {
                    @Override
                    public boolean test(String string) {
                        return SshUriBuilder.isLocalUriValid(string);
                    }
                }
        );
    }

    /**
     * The && short-circuits, so an empty username reports required_field and the format rule is
     * not run at all.
     */
    public boolean validateRequiredAndFormat() {
        return fieldValidator.validate(
                R.string.required_field,
                new FieldPredicate<String>() {
                    @Override
                    public boolean test(String string) {
                        return !TextUtils.isEmpty(string);
                    }
                }
        ) && fieldValidator.validate(
                R.string.error_incorrect_format,
                new FieldPredicate<String>() {
                    @Override
                    public boolean test(String string) {
                        return SshUriBuilder.isLocalUriValid(string);
                    }
                }
        );
    }

    /**
     * Runs the same two rules as validateRequiredAndFormat through FieldValidator.check instead of
     * validate, stopping at the first rule that fails.
     */
    public boolean isValid() {
        return fieldValidator.check(
                new FieldPredicate<String>() {
                    @Override
                    public boolean test(String string) {
                        return !TextUtils.isEmpty(string);
                    }
                }
        ) && fieldValidator.check(
                new FieldPredicate<String>() {
                    @Override
                    public boolean test(String string) {
                        return SshUriBuilder.isLocalUriValid(string);
                    }
                }
        );
    }

    /**
     * Must be called before any picker opens. The group is read only by applyGroupSshConfig when
     * the key is detached.
     */
    public void setFragmentHost(FragmentManager fragmentHost, GroupDBModel group) {
        this.fragmentHost = fragmentHost;
        this.group = group;
    }

    public void setEditTextsSaveEnabled(boolean saveEnabled) {
        usernameEditText.setSaveEnabled(saveEnabled);
        passwordEditText.setSaveEnabled(saveEnabled);
    }

    /**
     * State saving follows the flag, and the two ids let editors that share one hierarchy keep
     * their saved field state apart.
     */
    public void setViewIds(boolean useGeneratedId, int usernameEditTextId, int passwordEditTextId) {
        setEditTextsSaveEnabled(useGeneratedId);
        usernameEditText.setId(usernameEditTextId);
        passwordEditText.setId(passwordEditTextId);
    }

    /**
     * Three display modes. A null identity gives plain entry. A non-visible identity either fills
     * the fields (canChange false) or becomes hints (canChange true). A visible identity hides the
     * fields behind its label. Only canChange false stores the identity as the form's own value,
     * and canChange true shows it as inherited.
     */
    public void setIdentity(Identity identity, boolean canChange, boolean animate) {
        // The fields stay editable unless a visible identity is being shown.
        boolean changeFields = identity == null || !identity.isVisible();
        setUsername("");
        setPassword("");
        passwordEditText.setEnabled(changeFields);
        usernameEditText.setEnabled(changeFields);
        // Resets to plain entry with default hints and all inherited rows hidden; the key row is
        // handled further down.
        if (identity == null) {
            showPasswordAndKeyLayout();
            usernameEditText.setHint(R.string.user_edit_hint);
            passwordEditText.setHint(R.string.password_edit_hint);
            identityLabel.setVisibility(View.GONE);
            identityDivider.setVisibility(View.GONE);
            identityTextView.setVisibility(View.GONE);
            identityTextView.setText("");
            usernameEditText.setVisibility(View.VISIBLE);
            hideLayout(inheritedUsernameLayout);
            hideLayout(inheritedPasswordLayout);
            hideLayout(inheritedIdentityLayout);
        } else {
            if (!identity.isVisible()) {
                showPasswordAndKeyLayout();
                // Inherited values become hints. Each watcher is called once with the current text
                // so that the inherited row shows at once when the field is already empty.
                if (canChange) {
                    if (!TextUtils.isEmpty(identity.getUsername())) {
                        usernameEditText.setHint(identity.getUsername());
                        usernameEditText.addTextChangedListener(usernameWatcher);
                        usernameWatcher.onTextChanged(usernameEditText.getText(), 0, 0, 0);
                    }
                    if (!TextUtils.isEmpty(identity.getPassword())) {
                        // The inherited password appears only as a masked hint, never as field
                        // text.
                        passwordEditText.setHint(maskPassword(identity.getPassword()));
                        passwordEditText.addTextChangedListener(passwordWatcher);
                        passwordWatcher.onTextChanged(passwordEditText.getText(), 0, 0, 0);
                    }
                } else {
                    // An own non-visible identity is written into the fields, where it can be
                    // edited.
                    setUsername(identity.getUsername());
                    setPassword(identity.getPassword());
                }
                // Passing canChange as showInherited makes the key an inherited hint in the same
                // cases where username and password become hints.
                if (showKeyField) updateKey(identity.getSshKey(), canChange, false, identity.getGroupTitle());
            } else {  // hide password fields, show a label with the identity title
                hidePasswordAndKeyLayout();
                identityLabel.setVisibility(View.VISIBLE);
                identityDivider.setVisibility(View.VISIBLE);
                identityTextView.setVisibility(View.VISIBLE);
                usernameEditText.setVisibility(View.GONE);
                // The label is the title, or the username when the title is empty.
                CharSequence label = getIdentityLabel(identity);
                if (canChange) {
                    identityTextView.setHint(label);
                    showInheritedValue(inheritedIdentityLayout, inheritedIdentityTitle, identity.getGroupTitle());
                } else {
                    identityTextView.setText(label);
                }
            }
        }

        // Only an own value is stored and reported. getIdentity leaves it unchanged, because the
        // fields were just filled from it or it is visible.
        if (!canChange) {
            this.identity = identity;
            if (identityChangedListener != null) identityChangedListener.onIdentityChanged(getIdentity());
        } else {
            // Clearing the inherited key hint through updateKey with showInherited true and a null
            // key leaves any own key in place.
            if (showKeyField) {
                if (identity == null) {
                    updateKey(null, true, false, "");
                }
            }
        }

        // Uses the argument rather than the field, so the buttons match the identity being shown
        // even in inherited mode.
        updateIdentityButtons(identity, animate);
    }

    /**
     * Detaches only the two inherited watchers and drops the group; identityWatcher stays
     * attached.
     */
    public void release() {
        group = null;
        usernameEditText.removeTextChangedListener(usernameWatcher);
        passwordEditText.removeTextChangedListener(passwordWatcher);
    }

    public void setIdentityChangedListener(IdentityChangedListener identityChangedListener) {
        this.identityChangedListener = identityChangedListener;
    }

    /**
     * A null argument keeps the previous inheritedTitle. With no own identity, the inherited one
     * is displayed only while both fields are empty, so typed text is not cleared.
     */
    public void setMergeIdentity (Identity identity) {
        mergeIdentity = identity;
        if (mergeIdentity != null) {
            inheritedTitle = mergeIdentity.getGroupTitle();
        }
        if (this.identity == null) {
            if ((usernameEditText == null || TextUtils.isEmpty(usernameEditText.getText())) &&
                    (passwordEditText == null || TextUtils.isEmpty(passwordEditText.getText()))) {

                setIdentity(identity, true, false);
            }
        } else {
            // An own visible identity hides all inherited display, so nothing is changed for it.
            if (!this.identity.isVisible()) {
                // A visible inherited identity returns at once, leaving the own non-visible values
                // and their hints as they are.
                if (identity == null || identity.isVisible()) {
                    if (identity == null) {
                        // A null inherited identity undoes the inherited display: default hints
                        // come back, the watchers are removed and the inherited rows are hidden.
                        if (usernameEditText != null) {
                            usernameEditText.setHint(R.string.user_edit_hint);
                            usernameEditText.removeTextChangedListener(usernameWatcher);
                            hideLayout(inheritedUsernameLayout);
                        }
                        if (passwordEditText != null) {
                            passwordEditText.setHint(R.string.password_edit_hint);
                            passwordEditText.removeTextChangedListener(passwordWatcher);
                            hideLayout(inheritedPasswordLayout);
                        }
                        if (keyTextView != null) {
                            keyTextView.setHint("");
                            hideLayout(inheritedKeyLayout);
                        }
                    } else return;
                } else {
                    // Adds inherited hints next to the own non-visible values, and the watchers
                    // hide each inherited row while its field has text.
                    if (usernameEditText != null && !TextUtils.isEmpty(identity.getUsername())) {
                        usernameEditText.setHint(identity.getUsername());
                        usernameEditText.addTextChangedListener(usernameWatcher);
                        usernameWatcher.onTextChanged(usernameEditText.getText(), 0, 0, 0);
                    }
                    if (passwordEditText != null && !TextUtils.isEmpty(identity.getPassword())) {
                        passwordEditText.setHint(maskPassword(identity.getPassword()));
                        passwordEditText.addTextChangedListener(passwordWatcher);
                        passwordWatcher.onTextChanged(passwordEditText.getText(), 0, 0, 0);
                    }
                    // The inherited key is shown only when there is no own key, so an own key
                    // always takes precedence over the group's.
                    if (showKeyField && getSshKey() == null && identity.getSshKey() != null) {
                        updateKey(identity.getSshKey(), true, false, identity.getGroupTitle());
                    }
                }
            }
        }
    }


    /**
     * Used when the own key is detached. If the group has an SSH config holding a key, that key is
     * shown as an inherited hint under the group title; otherwise the key is cleared through
     * updateKey with showInherited false, which also notifies the listener.
     */
    private void applyGroupSshConfig() {
        if(group != null && group.getSshConfigId() != null) {
            SshProperties sshProperties = AdapterRegistry
                    .getInstance()
                    .getSshConfigDBAdapter()
                    .getItemByLocalId(group.getSshConfigId())
                    .convertToSshConfig();
            if (sshProperties != null) {
                SshKeyDBModel sshKeyDBModel = sshProperties.getSshKey();
                if (sshKeyDBModel != null) {
                    updateKey(sshKeyDBModel, true, true, group.getTitle());
                    // The inherited branch of updateKey does not update the buttons, so they are
                    // flipped here; with the own key now null, the flip runs reversed.
                    updateKeyButtons(true);
                } else {
                    updateKey(null, false, true, "");
                }
            }
        } else {
            updateKey(null, false, true, "");
        }

    }

    public MaterialEditText getUsernameEditText() {
        return usernameEditText;
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    /**
     * Dispatches clicks from the identity buttons, the key row and the key buttons by view id.
     */
    private class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                // Clears the identity when only one of the own and inherited identities exists.
                // When both exist, it clears without animation and then shows the inherited one
                // again. When neither exists, it does nothing.
                case R.id.detach_identity_button:
                    if (identity == null && mergeIdentity != null) {
                        setIdentity(null, false, true);
                    } else if (identity != null && mergeIdentity == null) {
                        setIdentity(null, false, true);
                    } else if (identity != null && mergeIdentity != null) {
                        setIdentity(null, false, false);
                        setIdentity(mergeIdentity, true, false);
                    }
                    break;
                case R.id.attach_identity_button:
                    openIdentityPicker();
                    break;
                case R.id.detach_key_button:
                    applyGroupSshConfig();
                    break;
                case R.id.key_layout:
                    // Tapping the key row opens the picker only when there is no own key.
                    if (getSshKey() != null) { //Do nothing we want to show the key
                    } else {
                        openKeyPicker();
                    }
                    break;
                case R.id.attach_key_button:
                    openKeyPicker();
                    break;
            }

        }
    }

    /**
     * Without animation, attach is shown when there is no own key and detach when there is one.
     * The animated path flips between the same two buttons and runs reversed when there is no key.
     */
    private void updateKeyButtons(boolean animate) {
        if (animate) {
            FlipAnimation flipAnimation = new FlipAnimation(attachKeyButton, detachKeyButton);
            if (getSshKey() == null) {
                flipAnimation.reverse();
            }
            flipKeyLayout.startAnimation(flipAnimation);
        } else {
            attachKeyButton.setVisibility(getSshKey() == null ? View.VISIBLE : View.GONE);
            detachKeyButton.setVisibility(getSshKey() == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Detach shows only for a visible identity. In the animated path a non-visible identity
     * returns before any flip, so the buttons keep their current state.
     */
    private void updateIdentityButtons(Identity identity, boolean animate) {
        if (animate) {
            FlipAnimation flipAnimation = new FlipAnimation(attachIdentityButton, detachIdentityButton);
            if (identity == null) {
                flipAnimation.reverse();
            } else if (!identity.isVisible()) {
                return;
            }
            flipIdentityLayout.startAnimation(flipAnimation);
        } else {
            attachIdentityButton.setVisibility((identity != null && identity.isVisible()) ? View.GONE : View.VISIBLE);
            detachIdentityButton.setVisibility((identity != null && identity.isVisible()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With showInherited and a key, the own key is cleared and the key appears only as a hint with
     * the group row. In every other case, the hint and row are cleared and the text shows the key.
     * Only showInherited false stores the key and notifies; for example, showInherited true with a
     * null key keeps the own key and just clears the hint. Only this second branch updates the
     * buttons.
     */
    private void updateKey(SshKeyDBModel sshKeyDBModel, boolean showInherited, boolean animate, String groupTitle) {
        if (showInherited && sshKeyDBModel != null) {
            keyTextView.setTag(null);
            setSshKey(null);
            keyTextView.setText("");
            keyTextView.setHint(sshKeyDBModel.toString());
            showInheritedValue(inheritedKeyLayout, inheritedKeyTitle, groupTitle);
        } else {
            keyTextView.setHint("");
            hideLayout(inheritedKeyLayout);
            if (!showInherited) {
                setSshKey(sshKeyDBModel);
                if (identityChangedListener != null) identityChangedListener.onIdentityChanged(getIdentity());
            }
            if (keyTextView != null) {
                if (sshKeyDBModel == null) {
                    keyTextView.setText("");
                } else {
                    keyTextView.setText(sshKeyDBModel.toString());
                }
                // The tag mirrors the displayed key; the inherited branch sets it to null.
                keyTextView.setTag(sshKeyDBModel);
            }
            updateKeyButtons(animate);
        }
    }

    private void showInheritedValue(LinearLayout layoutToShow, AppCompatTextView titleText, String groupTitle) {
        titleText.setText(groupTitle);
        layoutToShow.setVisibility(VISIBLE);
    }

    private void hideLayout(LinearLayout layoutToHide) {
        layoutToHide.setVisibility(GONE);
    }

    /**
     * Falls back to the username so an identity without a title still gets a readable label.
     */
    private CharSequence getIdentityLabel(Identity identity) {
        String identityLabel = identity.getTitle();
        return TextUtils.isEmpty(identityLabel) ? identity.getUsername() : identityLabel;
    }

    /**
     * Attached only while inherited hints are shown. It shows the inherited username row when the
     * field is empty and inheritedTitle is non-empty, and hides the row as soon as any text is
     * entered.
     */
    private TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if(s != null) {
                if (s.length() == 0) {
                    if (usernameEditText != null && !TextUtils.isEmpty(inheritedTitle)) {
                        showInheritedValue(inheritedUsernameLayout, inheritedUsernameTitle, inheritedTitle);
                    }
                } else {
                    if (usernameEditText != null) {
                        hideLayout(inheritedUsernameLayout);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same rule as usernameWatcher, applied to the password field and its inherited row.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if(s != null) {
                if (s.length() == 0) {
                    if (passwordEditText != null && !TextUtils.isEmpty(inheritedTitle)) {
                        showInheritedValue(inheritedPasswordLayout, inheritedPasswordTitle, inheritedTitle);
                    }
                } else {
                    if (passwordEditText != null) {
                        hideLayout(inheritedPasswordLayout);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Builds one bullet per character, so "abc" gives "•••" and the hint shows the length without
     * the characters.
     */
    private CharSequence maskPassword(String password) {
        StringBuilder maskedPassword = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            maskedPassword.append("•");
        }
        return maskedPassword.toString();
    }

    /**
     * Called with the result of getIdentity, which can be null for an empty form.
     */
    public interface IdentityChangedListener {
        void onIdentityChanged(Identity identity);
    }
}
