/*
 * Runs one non-cancelable AlertDialog that walks a user through the steps of a connection request:
 * choosing the connection type, entering a username, password or passphrase, answering a
 * keyboard-interactive or yes/no prompt, and watching progress or logs. The inflated root view
 * holds a ViewFlipper with one child per step. The activity calls setDialogInfo first; each public
 * show* method then flips to its child, fills it from mConnectionDialogInfo, calls showDialog and
 * wires the buttons through prepareButtons. The user's answer goes back through a
 * ButtonClickListener. The object also observes the activity lifecycle so a layout listener that
 * reacts to the soft keyboard exists only while the activity is resumed.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.changepassword.LockStateChecker;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.icons.OsIconFactory;
import com.server.auditor.ssh.client.session2.ConnectionCredentialsUpdater;
import com.server.auditor.ssh.client.session2.IdentityFormLayout;
import com.server.auditor.ssh.client.session2.IdentityListAdapter;
import com.server.auditor.ssh.client.session2.KeyboardUtils;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.yubikey.ItemClickListener;
import com.server.auditor.ssh.client.yubikey.YubiKeyCode;
import com.server.auditor.ssh.client.yubikey.YubiKeyCodesAdapter;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;

import java.util.ArrayList;

public class KeyboardInteractiveRequestViewManager implements LifecycleObserver {
    /**
     * Log lines gathered by updateConnectionLogs, joined with newlines; null until the first line
     * arrives.
     */
    private String mConnectionLogs;
    private AppCompatActivity mAppCompatActivity;
    /**
     * Created once in initDialog and reused for every step; only its content view and button setup
     * change between steps.
     */
    private AlertDialog mDialog;
    private View mRootView;
    private ViewFlipper mRequestTypeViewFlipper;
    private TextView mStateTitle;
    /**
     * Both button fields are assigned only inside showDialog, so they are null until the dialog
     * has been shown once.
     */
    private Button mPositiveButton;
    private Button mNegativeButton;
    private ProgressBar mConnectionProgressBar;
    /**
     * Set by setDialogInfo; nearly every prompt reads it, so setDialogInfo has to run before any
     * show* call.
     */
    private ConnectionDialogInfo mConnectionDialogInfo;
    /**
     * Edit text that hideKeyboard passes to KeyboardUtils; set by initEditTextForPassword and
     * initEditTextForUserName, so it stays null until one of them has run.
     */
    private View mLastEditFocused;
    /**
     * Kept only by showKeyboardInteractive so that applyCodeFromYubiKey can submit a code without
     * a button click.
     */
    private KeyboardInteractiveRequestActivity.ButtonClickListener<String> mKeyboardInteractiveListener;
    private RecyclerView mIdentityRecyclerView;
    private IdentityListAdapter mIdentityAdapter;
    private MaterialEditText mVerificationEditText;
    private RecyclerView mVerificationKeysFromYubiKey;
    private LinearLayout mYubiKeyLayout;
    /**
     * Non-null only between resume and pause; the null check in resume stops a second listener
     * from being added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardStateListener = null;
    /**
     * Set by preparePromptKeyboardInteractive; together with mIsPAMAuth it decides whether
     * showYubiKeysRecyclerView shows the code list.
     */
    private boolean mIsReadyForYubiKey = false;
    private boolean mIsPAMAuth = false;
    /**
     * Layout whose toggle started a lock confirmation screen; read by showRealLetters after that
     * screen returns, and cleared by stayPointsInsteadLetters.
     */
    private View mLayoutWithToggleLockButton;
    private View mInvisibleView;

    /**
     * Any IME action on an attached edit text, such as Done or Enter, clicks the positive button
     * and returns true, which consumes the event so the IME takes no default action of its own.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener =
            (v, actionId, event) -> {
                mPositiveButton.performClick();
                return true;
            };

    /**
     * The order matters: mRootView must exist before initDialog sets it as the dialog content, and
     * mConnectionProgressBar must be found before getAccentColorByCurrentTheme, which reads that
     * view's context.
     */
    public KeyboardInteractiveRequestViewManager(AppCompatActivity activity, LayoutInflater layoutInflater) {
        mAppCompatActivity = activity;
        // Inflated with a null parent because the view is placed in the dialog later, not in an
        // activity hierarchy.
        mRootView = layoutInflater.inflate(R.layout.connection_flow_dialog, null);
        // Registering here makes the ON_RESUME and ON_PAUSE handlers below fire with the
        // activity's lifecycle.
        mAppCompatActivity.getLifecycle().addObserver(this);
        initDialog();

        mConnectionProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress);
        int progressBarColor = getAccentColorByCurrentTheme();
        mConnectionProgressBar.setProgressTintList(ColorStateList.valueOf(progressBarColor));
        mConnectionProgressBar.setIndeterminateTintList(ColorStateList.valueOf(progressBarColor));
        mRequestTypeViewFlipper = (ViewFlipper) mRootView.findViewById(R.id.flipper);
        mStateTitle = (TextView) mRootView.findViewById(R.id.state);
        mInvisibleView = mRootView.findViewById(R.id.invisible_view);
    }

    /**
     * Stops the indeterminate animation that showProgress starts; setDialogInfo calls this on
     * every info update.
     */
    private void dismissProgress() {
        mConnectionProgressBar.setIndeterminate(false);
    }

    /**
     * Prefers the chaining host's host and user, and falls back to the connection's host and SSH
     * user when there is no chaining host. An empty or null user becomes "[user]", so an empty
     * user on host example.org gives host_format filled with "[user]" and "example.org".
     */
    private void fillHostName(TextView hostNameTextView) {
        HostAppModel hostAppModel = mConnectionDialogInfo.chainingHost;
        final String hostname;
        final String username;
        if (hostAppModel != null) {
            hostname = hostAppModel.getHost();
            username = mConnectionDialogInfo.chainingHost.getUsername();
        } else {
            hostname = mConnectionDialogInfo.connection.getHost();
            username = mConnectionDialogInfo.connection.getSafeSshProperties().getUser();
        }
        String u = TextUtils.isEmpty(username) ? "[user]" : username;
        hostNameTextView.setText(String.format(mAppCompatActivity.getString(R.string.host_format), u, hostname));
    }

    /**
     * Theme id 0 picks R.color.accent; any other id, for example 1, picks R.color.alt_accent. The
     * context comes from the progress bar, so this must not run before the constructor assigns it.
     */
    private int getAccentColorByCurrentTheme() {
        int accentColorKey = R.color.accent;
        if (TermiusStorage.getInstance().getThemeId() != 0)
            accentColorKey = R.color.alt_accent;
        return ContextCompat.getColor(mConnectionProgressBar.getContext(), accentColorKey);
    }

    private void initDialog() {
        Context context = mAppCompatActivity;
        // Only a negative button is declared; prepareButtons later replaces its click listener, so
        // clicking it runs that listener rather than the dialog's own dismiss handling.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setNegativeButton(R.string.no, null);
        mDialog = builder.create();
        mDialog.setView(mRootView);
        // Back presses and outside touches cannot close the dialog until promptConnectionType
        // loosens this.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Resets the field to empty masked text on every call, so a value from an earlier prompt in
     * the same layout does not carry over.
     */
    private MaterialEditText initEditTextForPassword(View layout) {
        MaterialEditText authPromptEditText = (MaterialEditText) layout.findViewById(R.id.authPromptEditText);
        authPromptEditText.setOnEditorActionListener(mOnEditorActionListener);
        authPromptEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        authPromptEditText.setText("");
        authPromptEditText.setShowClearButton(false);
        authPromptEditText.setPrimaryColor(getAccentColorByCurrentTheme());
        mLastEditFocused = authPromptEditText;
        return authPromptEditText;
    }

    /**
     * Adds a new TextWatcher on each call; the checkbox rule is evaluated once here and captured
     * for the watcher.
     */
    private MaterialEditText initEditTextForUserName(View layout) {
        MaterialEditText authPromptEditText = (MaterialEditText) layout.findViewById(R.id.authPromptEditText);
        authPromptEditText.setOnEditorActionListener(mOnEditorActionListener);
        authPromptEditText.setShowClearButton(true);
        authPromptEditText.setPrimaryColor(getAccentColorByCurrentTheme());
        final LinearLayout checkboxLayout = (LinearLayout) layout.findViewById(R.id.checkbox_layout);

        boolean isCheckboxAllowed = isCheckboxAllowed();
        authPromptEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        authPromptEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // count == 1 covers a single inserted character, such as the first typed letter.
                // That hides the identity list and shows the save checkbox only for hosts that
                // allow it. A five-character paste has count 5 and changes nothing here.
                if (count == 1) {
                    mIdentityRecyclerView.setVisibility(View.GONE);
                    if (isCheckboxAllowed)
                        checkboxLayout.setVisibility(View.VISIBLE);
                    else checkboxLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // When the field is cleared, the list of saved identities comes back and the save
                // checkbox is hidden, so the user can choose an identity instead of typing.
                if (TextUtils.isEmpty(editable)) {
                    checkboxLayout.setVisibility(View.GONE);
                    mIdentityRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
        mLastEditFocused = authPromptEditText;
        return authPromptEditText;
    }

    private void initIdentityListView(View view) {
        mIdentityRecyclerView = view.findViewById(R.id.identity_list_view);
        // The click handler keeps at most one selection: it clears any earlier choice before
        // selecting the tapped position, so getSelectedPositions().get(0) in promptUsername is
        // that item.
        mIdentityAdapter = new IdentityListAdapter(mAppCompatActivity, position -> {
            mIdentityRecyclerView.requestFocus();
            if (mIdentityAdapter.getSelectedCount() > 0) {
                mIdentityAdapter.clearSelection();
            }
            mIdentityAdapter.select(position);
            mIdentityAdapter.refresh();
        });
        mIdentityRecyclerView.setAdapter(mIdentityAdapter);
        mIdentityRecyclerView.setLayoutManager(new LinearLayoutManager(mAppCompatActivity,
                LinearLayoutManager.VERTICAL,
                false));
    }

    private TextInputLayout initTextInputLayoutForPassword(View layout) {
        TextInputLayout authPromptEditTextLayout = (TextInputLayout) layout.findViewById(R.id.authPromptEditTextLayout);
        authPromptEditTextLayout.setPasswordVisibilityToggleEnabled(false);
        return authPromptEditTextLayout;
    }

    private ToggleButton initToggleButtonForPassphrase(View layout) {
        return (ToggleButton) layout.findViewById(R.id.pass_lock_button);
    }

    private ToggleButton initToggleButtonForPassword(View layout) {
        return (ToggleButton) layout.findViewById(R.id.pass_lock_button);
    }

    /**
     * Username entry has nothing to reveal, so the mask toggle is hidden.
     */
    private ToggleButton initToggleButtonForUsername(View layout) {
        ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.pass_lock_button);
        toggleButton.setVisibility(View.GONE);
        return toggleButton;
    }

    /**
     * Allowed by default, including when the connection has no host id. Refused only when the
     * host's database row exists and isShared() is true.
     */
    private boolean isCheckboxAllowed() {
        boolean isCheckboxAllowed = true;
        Long l = mConnectionDialogInfo.connection.getHostId();
        if (l != null) {
            SyncableModel syncableModel = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByLocalId(l);
            HostDBModel mHostDBModel = (HostDBModel) syncableModel;
            if (mHostDBModel != null && mHostDBModel.isShared())
                isCheckboxAllowed = false;
        }
        return isCheckboxAllowed;
    }

    /**
     * True only if the checkbox row is visible and the box is checked; a hidden row never saves
     * even if the box was left ticked. Calling it also re-tints the checkbox.
     */
    private boolean isNeedSave(View layout) {
        LinearLayout checkboxLayout = (LinearLayout) layout.findViewById(R.id.checkbox_layout);
        @SuppressLint("RestrictedApi")
        CheckBox checkBox = (AppCompatCheckBox) layout.findViewById(androidx.appcompat.R.id.checkbox);
        checkBox.setButtonTintList(ColorStateList.valueOf(getAccentColorByCurrentTheme()));
        return checkboxLayout.getVisibility() == View.VISIBLE && checkBox.isChecked();
    }

    /**
     * Any value other than BUTTON_POSITIVE is treated as the negative button. A null text hides
     * the button; otherwise it is shown with that string resource.
     */
    private void prepareButton(int button, Integer text) {
        if (text == null) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                mPositiveButton.setVisibility(View.GONE);
            } else {
                mNegativeButton.setVisibility(View.GONE);
            }
        } else {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setText(text);
            } else {
                mNegativeButton.setVisibility(View.VISIBLE);
                mNegativeButton.setText(text);
            }
        }
    }

    /**
     * The button fields come from showDialog, so a dialog must already have been shown. Null
     * listeners are allowed and leave the button with no click action.
     */
    private void prepareButtons(Integer textForPositiveButton, Integer textForNegativeButton,
                                View.OnClickListener onPositiveButtonClick,
                                View.OnClickListener onNegativeButtonClick) {
        prepareButton(DialogInterface.BUTTON_POSITIVE, textForPositiveButton);
        prepareButton(DialogInterface.BUTTON_NEGATIVE, textForNegativeButton);
        mPositiveButton.setOnClickListener(onPositiveButtonClick);
        mNegativeButton.setOnClickListener(onNegativeButtonClick);
        // When the negative text is the retry string, the negative button is hidden again after
        // being prepared, so in showErrorLogs only the OK button shows.
        if (textForNegativeButton != null && textForNegativeButton.equals(R.string.retry_dialog_button_text))
            mNegativeButton.setVisibility(View.GONE);
    }

    /**
     * Fills password_layout for a keyboard-interactive request and returns it for promptPassword.
     * The title is set here because promptPassword does not set one.
     */
    private View preparePromptKeyboardInteractive(String message) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.keyboard_interactive_request));
        View passwordLayout = mRootView.findViewById(R.id.password_layout);

        IdentityFormLayout identityFormLayout = new IdentityFormLayout(passwordLayout);
        identityFormLayout.setHostnameVisible(true);
        identityFormLayout.setKeyboardInteractiveVisible(true);
        identityFormLayout.setEditVisible(true);
        passwordLayout = identityFormLayout.getView();

        mVerificationEditText = (MaterialEditText) passwordLayout.findViewById(R.id.authPromptEditText);
        mVerificationKeysFromYubiKey = (RecyclerView) passwordLayout.findViewById(R.id.yubikey_codes_recycler_view);
        mYubiKeyLayout = (LinearLayout) passwordLayout.findViewById(R.id.yubikey_layout);
        TextView keyboardInteractiveRequestMessage = (TextView) passwordLayout.findViewById(R.id.keyboard_interactive_message);
        // The checks run in order, so a message that contains both markers takes the first branch.
        // The first branch shows a fixed verification text and allows the code list; the second
        // sets mIsPAMAuth, which keeps the list hidden; any other message is shown as received.
        if (message.contains("Verification code:")) {
            mIsReadyForYubiKey = true;
            mIsPAMAuth = false;
            keyboardInteractiveRequestMessage.setText(R.string.nfc_verification_message);
        } else if (message.contains("YubiKey")) {
            mIsReadyForYubiKey = true;
            mIsPAMAuth = true;
            keyboardInteractiveRequestMessage.setText(message);
        } else {
            mIsReadyForYubiKey = false;
            mIsPAMAuth = false;
            keyboardInteractiveRequestMessage.setText(message);
        }
        // The cast needs the owning activity to be a KeyboardInteractiveRequestActivity; any other
        // activity throws ClassCastException here.
        KeyboardInteractiveRequestActivity activity = (KeyboardInteractiveRequestActivity) mAppCompatActivity;
        activity.tryGetCodesAgain();
        fillHostName((TextView) passwordLayout.findViewById(R.id.hostname_text_view));

        return passwordLayout;
    }

    private void preparePromptPassphraseView(View layout) {
        IdentityFormLayout identityFormLayout = new IdentityFormLayout(layout);
        identityFormLayout.setHostnameVisible(true);
        identityFormLayout.setKeyLayoutVisible(true);
        identityFormLayout.setEditVisible(true);
        identityFormLayout.setCheckboxVisible(true);
        layout = identityFormLayout.getView();

        final TextView hostNameTextView = (TextView) layout.findViewById(R.id.hostname_text_view);
        TextView authKeyTextView = (TextView) layout.findViewById(R.id.keyTextView);
        @SuppressLint("RestrictedApi")
        final CheckBox checkBox = (CheckBox) layout.findViewById(androidx.appcompat.R.id.checkbox);
        fillHostName(hostNameTextView);
        // The key label comes only from the chaining host; without one, keyTextView keeps whatever
        // it already showed.
        HostAppModel hostAppModel = mConnectionDialogInfo.chainingHost;
        if (hostAppModel != null) {
            authKeyTextView.setText(hostAppModel.getSshKeyLabel());
        }
        checkBox.setHint(mAppCompatActivity.getString(R.string.save_passphrase));
    }

    private View preparePromptPasswordView() {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.requesting_password));
        View layout = mRootView.findViewById(R.id.password_layout);

        IdentityFormLayout identityFormLayout = new IdentityFormLayout(layout);
        identityFormLayout.setHostnameVisible(true);
        identityFormLayout.setEditVisible(true);
        // The save checkbox is offered only for a saved host with a positive id; a null or zero id
        // hides it. isCheckboxAllowed below can still hide it for a shared host.
        boolean isCheckboxVisible = mConnectionDialogInfo.connection.getHostId() != null &&
                mConnectionDialogInfo.connection.getHostId() > 0;
        identityFormLayout.setCheckboxVisible(isCheckboxVisible);
        layout = identityFormLayout.getView();

        final TextView hostNameTextView = (TextView) layout.findViewById(R.id.hostname_text_view);
        @SuppressLint("RestrictedApi")
        final CheckBox checkBox = (AppCompatCheckBox) layout.findViewById(androidx.appcompat.R.id.checkbox);
        checkBox.setButtonTintList(ColorStateList.valueOf(getAccentColorByCurrentTheme()));
        if (!isCheckboxAllowed()) {
            checkBox.setVisibility(View.GONE);
        }
        fillHostName(hostNameTextView);
        checkBox.setHint(mAppCompatActivity.getString(R.string.save_password));

        return layout;
    }

    private void preparePromptUsernameView(View layout) {
        IdentityFormLayout identityFormLayout = new IdentityFormLayout(layout);
        identityFormLayout.setHostnameVisible(true);
        identityFormLayout.setEditVisible(true);
        identityFormLayout.setIdentityListVisible(true);
        layout = identityFormLayout.getView();

        TextView hostNameTextView = (TextView) layout.findViewById(R.id.hostname_text_view);
        @SuppressLint("RestrictedApi")
        CheckBox checkBox = (AppCompatCheckBox) layout.findViewById(androidx.appcompat.R.id.checkbox);
        checkBox.setButtonTintList(ColorStateList.valueOf(getAccentColorByCurrentTheme()));
        fillHostName(hostNameTextView);
        // The same positive-id rule as the password view, so ad-hoc connections cannot save a
        // username.
        if (mConnectionDialogInfo.connection.getHostId() != null && mConnectionDialogInfo.connection.getHostId() > 0) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setHint(mAppCompatActivity.getString(R.string.save_username));
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    private void promptConnectionType(final View.OnClickListener onConnectionTypeSelected) {

        // Setting canceled-on-touch-outside to true also makes a Dialog cancelable, so back
        // presses and outside taps now fire the cancel listener below. dismissCancelListener turns
        // both off again.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setOnCancelListener(dialogInterface -> {
            // Cancelling at this step closes the dialog, finishes the activity with no transition
            // animation and sends result code 9 with no extras to the caller's ResultReceiver.
            hideKeyboard(true, mConnectionDialogInfo.isTerminalSession);
            closeDialog();
            mAppCompatActivity.finish();
            mAppCompatActivity.overridePendingTransition(
                    0,
                    0);
            mConnectionDialogInfo.resultReceiver.send(
                    9,
                    null);
        });

        mStateTitle.setText(mAppCompatActivity.getString(
                R.string.determining_connection_type));

        View promptResponseLayout = mRootView.findViewById(R.id.connection_type_layout);
        mRequestTypeViewFlipper.setDisplayedChild(
                mRequestTypeViewFlipper.indexOfChild(promptResponseLayout));

        ViewGroup sshConnectionLayout = (ViewGroup) promptResponseLayout.findViewById(R.id.ssh_layout);
        ViewGroup telnetConnectionLayout = (ViewGroup) promptResponseLayout.findViewById(R.id.telnet_layout);
        ViewGroup moshConnectionLayout = (ViewGroup) promptResponseLayout.findViewById(R.id.mosh_layout);

        final int accentColor = getAccentColorByCurrentTheme();
        sshConnectionLayout.setBackgroundColor(accentColor);
        telnetConnectionLayout.setBackgroundColor(accentColor);
        moshConnectionLayout.setBackgroundColor(accentColor);
        sshConnectionLayout.setOnClickListener(onConnectionTypeSelected);
        telnetConnectionLayout.setOnClickListener(onConnectionTypeSelected);
        moshConnectionLayout.setOnClickListener(onConnectionTypeSelected);

        // The three type rows carry all the interaction, so both dialog buttons are hidden;
        // showDialog runs first because prepareButtons needs the button fields it sets.
        showDialog(null);
        prepareButtons(
                null,
                null,
                null,
                null);
    }

    private void promptPassphrase(final KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.requesting_passphrase));
        final View passphraseLayout = mRootView.findViewById(R.id.passphrase_layout);
        mRequestTypeViewFlipper.setDisplayedChild(
                mRequestTypeViewFlipper.indexOfChild(passphraseLayout));

        final MaterialEditText editText = initEditTextForPassword(passphraseLayout);
        final TextInputLayout textInputLayout = initTextInputLayoutForPassword(passphraseLayout);
        ToggleButton unlockButton = initToggleButtonForPassphrase(passphraseLayout);
        if (unlockButton != null) {
            // The lock toggle is wired only when the layout contains one.
            setOnClickListenerForUnlockButton(unlockButton, passphraseLayout, editText);
        }

        editText.setEnabled(true);
        preparePromptPassphraseView(passphraseLayout);
        editText.setHint(mAppCompatActivity.getString(R.string.pass_phrase));
        editText.setFloatingLabelText(mAppCompatActivity.getString(R.string.pass_phrase));
        editText.setPrimaryColor(getAccentColorByCurrentTheme());

        showDialog(editText);

        View.OnClickListener onPositiveButtonClickListener =
                view -> {
                    String editText1 = editText.getText().toString();
                    if (!TextUtils.isEmpty(editText1)) {
                        editText.setEnabled(false);
                        textInputLayout.setPasswordVisibilityToggleEnabled(false);
                        // The listener receives the passphrase before it is saved. Saving happens
                        // only when isNeedSave sees a visible, checked box; an empty field shows
                        // an error and calls neither.
                        listener.onPositiveClick(editText1);
                        if (isNeedSave(passphraseLayout)) {
                            ConnectionCredentialsUpdater.updatePassphrase(mConnectionDialogInfo.connection,
                                    editText1);
                        }
                    } else {
                        editText.setError(mAppCompatActivity.getString(R.string.required_field));
                    }
                };

        View.OnClickListener onNegativeButtonClickListener =
                view -> listener.onNegativeClick();

        prepareButtons(
                R.string.ok,
                R.string.cancel,
                onPositiveButtonClickListener,
                onNegativeButtonClickListener);
    }

    /**
     * Used for both plain password requests and keyboard-interactive requests; the caller prepares
     * the layout and title. The field is disabled after submit so the same answer cannot be sent
     * twice.
     */
    private void promptPassword(View passwordLayout,
                                final KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        mRequestTypeViewFlipper.setDisplayedChild(
                mRequestTypeViewFlipper.indexOfChild(passwordLayout));
        final MaterialEditText editText = initEditTextForPassword(passwordLayout);
        final TextInputLayout textInputLayout = initTextInputLayoutForPassword(passwordLayout);
        ToggleButton unlockButton = initToggleButtonForPassword(passwordLayout);
        if (unlockButton != null) {
            setOnClickListenerForUnlockButton(unlockButton, passwordLayout, editText);
        }
        editText.setEnabled(true);
        editText.setHint(mAppCompatActivity.getString(R.string.prompt_password));
        editText.setFloatingLabelText(mAppCompatActivity.getString(R.string.prompt_password));
        editText.setPrimaryColor(getAccentColorByCurrentTheme());
        showDialog(editText);

        View.OnClickListener onPositiveButtonClickListener =
                view -> {
                    String editText1 = editText.getText().toString();
                    if (!TextUtils.isEmpty(editText1)) {
                        editText.setEnabled(false);
                        textInputLayout.setPasswordVisibilityToggleEnabled(false);
                        listener.onPositiveClick(editText1);
                        if (isNeedSave(passwordLayout)) {
                            // Saved against the active session id in mConnectionDialogInfo, and
                            // only after the listener has been called.
                            ConnectionCredentialsUpdater.updateActiveSessionPassword(mConnectionDialogInfo.connection, mConnectionDialogInfo.sessionId, editText1);
                        }
                    } else {
                        editText.setError(mAppCompatActivity.getString(R.string.required_field));
                    }
                };

        View.OnClickListener onNegativeButtonClickListener =
                view -> listener.onNegativeClick();

        prepareButtons(
                R.string.ok,
                R.string.cancel,
                onPositiveButtonClickListener,
                onNegativeButtonClickListener
        );
    }

    /**
     * Also serves showPromptYesNo. The positive click passes null, so the listener learns only
     * which button was pressed.
     */
    private void promptRequestFingerprint(String message,
                                          final KeyboardInteractiveRequestActivity.ButtonClickListener listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.requesting_fingerprint));
        View messageLayout = mRootView.findViewById(R.id.messageLayout);
        mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper.indexOfChild(messageLayout));

        TextView messageTextView = (TextView) messageLayout.findViewById(R.id.message);
        // Every line break is doubled, so "key\nhash" is shown as "key\n\nhash", putting a blank
        // line between lines.
        messageTextView.setText(message.replaceAll("\n", "\n\n"));
        showDialog(null);
        prepareButtons(R.string.connect, R.string.cancel, v -> listener.onPositiveClick(null),
                v -> listener.onNegativeClick());

    }

    private void promptUsername(final KeyboardInteractiveRequestActivity.ButtonClickListener<Parcelable> listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.requesting_username));
        final View usernameLayout = mRootView.findViewById(R.id.username_layout);
        initToggleButtonForUsername(usernameLayout);
        mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper.indexOfChild(usernameLayout));
        preparePromptUsernameView(usernameLayout);
        final MaterialEditText editText = initEditTextForUserName(usernameLayout);
        editText.setEnabled(true);
        editText.setHint(mAppCompatActivity.getString(R.string.username));
        editText.setFloatingLabelText(mAppCompatActivity.getString(R.string.username));
        initIdentityListView(usernameLayout);
        editText.setPrimaryColor(getAccentColorByCurrentTheme());
        showDialog(editText);

        View.OnClickListener onPositiveButtonClickListener =
                view -> {
                    // A selected saved identity wins only while the list is visible; once the user
                    // types, the watcher hides the list and the typed text is used instead.
                    if (mIdentityRecyclerView.getVisibility() == View.VISIBLE && mIdentityAdapter.getSelectedCount() != 0) {
                        editText.setEnabled(false);
                        editText.setShowClearButton(false);
                        Identity identity = mIdentityAdapter.getIdentity(mIdentityAdapter.getSelectedPositions().get(0));
                        listener.onPositiveClick(identity);
                    } else {
                        String editText1 = editText.getText().toString();
                        if (!TextUtils.isEmpty(editText1)) {
                            editText.setEnabled(false);
                            editText.setShowClearButton(false);
                            // A typed username becomes an Identity with no password or key, passed
                            // as Parcelable to the listener; an optional save happens before the
                            // listener runs.
                            Identity identity = new Identity(editText1, null, null, false);
                            if (isNeedSave(usernameLayout)) {
                                ConnectionCredentialsUpdater.updatePassword(mConnectionDialogInfo.connection,
                                        editText1);
                            }
                            listener.onPositiveClick(identity);
                        } else {
                            editText.setError(mAppCompatActivity.getString(R.string.required_field));
                        }
                    }
                };

        View.OnClickListener onNegativeButtonClickListener =
                view -> listener.onNegativeClick();

        prepareButtons(
                R.string.ok,
                R.string.cancel,
                onPositiveButtonClickListener,
                onNegativeButtonClickListener
        );
    }

    /**
     * Checking the toggle either reveals the text at once or, when isAnyLockDisabled returns true,
     * first asks for the app's lock screen.
     */
    private void setOnClickListenerForUnlockButton(ToggleButton unlockButton, View layoutWithToggleLockButton, EditText editText) {
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleButton button = (ToggleButton) view;
                if (button.isChecked()) {
                    // The toggle is reset to unchecked and the layout is remembered. When the lock
                    // screen returns, showRealLetters or stayPointsInsteadLetters decides whether
                    // the text is revealed.
                    if (LockStateChecker.isAnyLockDisabled(mAppCompatActivity)) {
                        mLayoutWithToggleLockButton = layoutWithToggleLockButton;
                        KeyboardUtils.hideKeyboard(mAppCompatActivity, editText);
                        Intent startIntent = new Intent(mAppCompatActivity, PinScreenActivity.class);
                        startIntent.setAction("pin_screen_action_confirm");

                        // The pattern screen replaces the PIN screen when isLockPatternDisabled
                        // returns true; it receives the current theme id and the confirm action.
                        // Either screen starts with request code 100.
                        if (LockStateChecker.isLockPatternDisabled(mAppCompatActivity)) {
                            startIntent = new Intent(mAppCompatActivity, LockPatternActivity.class);
                            startIntent.putExtra("theme_id", TermiusStorage.getInstance().getThemeId());
                            startIntent.setAction(LockPatternActivity.ACTION_CONFIRM);
                        }
                        button.setChecked(false);
                        mAppCompatActivity.startActivityForResult(startIntent, 100);
                    } else {
                        unlockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
                        editText.setTransformationMethod(null);
                    }
                } else {
                    // Unchecking always masks the field again, with no lock check.
                    unlockButton.setBackgroundResource(R.drawable.btn_pass_lock);
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
    }

    /**
     * Must run before prepareButtons: AlertDialog.getButton returns views only after show() has
     * built the dialog, and the button fields are assigned here. A null editText shows the dialog
     * without a keyboard or focus change.
     */
    private void showDialog(final EditText editText) {
        mDialog.show();
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        mNegativeButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        mNegativeButton.setTextColor(getAccentColorByCurrentTheme());
        // The dialog's own positive button stays hidden; an accent-styled one is added once and reused
        ViewGroup parent = (ViewGroup) mNegativeButton.getParent();
        // The view id is the hash of a fixed string, which is the same value on every call, so
        // later calls find the button added earlier instead of stacking new ones in the button
        // bar.
        Button positiveButton = parent.findViewById((("custom_positive_button").hashCode()));
        if (positiveButton == null) {
            mPositiveButton = new AppCompatButton(new ContextThemeWrapper(mAppCompatActivity, R.style.buttonAccent));
            mPositiveButton.setBackgroundTintList(ColorStateList.valueOf(getAccentColorByCurrentTheme()));
            mPositiveButton.setId((("custom_positive_button").hashCode()));
            parent.addView(mPositiveButton);
        } else {
            mPositiveButton = positiveButton;
        }
        if (editText != null) {
            KeyboardUtils.showKeyboard(mAppCompatActivity);
            // Posted so the focus and window-change announcements reach accessibility services
            // after the dialog has laid out, then focus is requested.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            });
            editText.requestFocus();
        }
    }

    private void showLogs(String text) {
        final View connectionLogsLayout = mRootView.findViewById(R.id.log_layout);
        mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper.indexOfChild(connectionLogsLayout));

        final ScrollView scrollView = (ScrollView) connectionLogsLayout.findViewById(R.id.log_scroll_view);
        TextView textView = (TextView) connectionLogsLayout.findViewById(R.id.log_text_view);
        textView.setText(text);
        // The scroll is posted so it runs after the new text is laid out; otherwise it would stop
        // at the end of the old content.
        textView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        showDialog(null);
    }

    private void updateTitle() {
        // The OS icon is set only for Host connections; a null connection fails this check and is
        // handled below.
        if (mConnectionDialogInfo.connection instanceof Host) {
            ((ImageView) mRootView.findViewById(R.id.host_icon)).setImageDrawable(
                    OsIconFactory.getIconProvider(mConnectionDialogInfo.connection.getOsModelType()).getDrawable(
                            mAppCompatActivity
                    )
            );
        }

        String text;

        // A non-empty alias is shown; otherwise the host name is used. A null connection is
        // reported as an exception and the activity finishes, so no prompt is shown for it.
        if (mConnectionDialogInfo.connection != null) {
            final String hostName = mConnectionDialogInfo.connection.getHost();
            if (!TextUtils.isEmpty(mConnectionDialogInfo.connection.getAlias())) {
                text = mConnectionDialogInfo.connection.getAlias();
            } else {
                text = hostName;
            }

            ((TextView) mRootView.findViewById(R.id.alias)).setText(text);
        } else {
            Crashlytics.logException(new NullPointerException("DialogInfo = " + mConnectionDialogInfo));
            mAppCompatActivity.finish();
        }
    }

    /**
     * Does nothing until showKeyboardInteractive has set the listener and the verification field.
     * The code is written into the field and sent straight to the listener, bypassing the positive
     * button, then the code list is hidden.
     */
    public void applyCodeFromYubiKey(String code) {
        if (mVerificationEditText != null && mKeyboardInteractiveListener != null) {
            mVerificationEditText.setText(code);
            mKeyboardInteractiveListener.onPositiveClick(code);
            if (mYubiKeyLayout != null) {
                mYubiKeyLayout.setVisibility(View.GONE);
            }
        }
    }

    void closeDialog() {
        mDialog.dismiss();
    }

    /**
     * Undoes promptConnectionType's settings: the dialog is no longer cancelable and a cancel now
     * runs an empty listener.
     */
    public void dismissCancelListener() {
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(dialog -> { });
    }

    public void hideKeyboard(boolean showButtonBar, boolean isTerminalSession) {
        // Uses the last edit text set up by a prompt; before any prompt that value is null.
        KeyboardUtils.toggleKeyboard(mAppCompatActivity, mLastEditFocused, showButtonBar, isTerminalSession);
    }

    public boolean isConnectionLogsShown() {
        View connectionLogsLayout = mRootView.findViewById(R.id.log_layout);
        // True only when the dialog info asks for logs and the flipper is on the log child.
        return mConnectionDialogInfo.isShowLogs && mRequestTypeViewFlipper.getDisplayedChild() ==
                mRequestTypeViewFlipper.indexOfChild(connectionLogsLayout);
    }

    public boolean isPAMYubikey() {
        return mIsPAMAuth;
    }

    /**
     * Removes the keyboard listener and clears the field so the next resume adds a fresh one; the
     * version check selects the removal method that exists on the running API level.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void pause() {
        if (mRootView != null && mKeyboardStateListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardStateListener);
            } else {
                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mKeyboardStateListener);
            }
            mKeyboardStateListener = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void resume() {
        if (mKeyboardStateListener == null && mRootView != null) {
            mKeyboardStateListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The keyboard height is estimated as root height minus the visible frame's
                    // bottom. With a root of 2000 px and a frame bottom of 1200 px, 800 px is
                    // above 2000 × 0.15 = 300 px, so the keyboard counts as open.
                    Rect r = new Rect();
                    mRootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = mRootView.getRootView().getHeight();
                    int keypadHeight = screenHeight - r.bottom;
                    //If keyboard is open
                    View passphraseLayout = mRootView.findViewById(R.id.passphrase_layout);
                    View usernameLayout = mRootView.findViewById(R.id.username_layout);
                    // The spacer is shown only when the keyboard is open and the passphrase or
                    // username step is on screen; every other case hides it.
                    if ((keypadHeight > screenHeight * 0.15) &&
                            (mRequestTypeViewFlipper.getDisplayedChild() == mRequestTypeViewFlipper.indexOfChild(passphraseLayout) ||
                                    mRequestTypeViewFlipper.getDisplayedChild() == mRequestTypeViewFlipper.indexOfChild(usernameLayout))) {
                        mInvisibleView.setVisibility(View.VISIBLE);
                    } else {
                        mInvisibleView.setVisibility(View.GONE);
                    }
                }
            };
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardStateListener);
        }
    }

    /**
     * Must precede every show* call. Each call replaces the info, refreshes the icon and title and
     * stops the progress animation.
     */
    void setDialogInfo(ConnectionDialogInfo dialogInfo) {
        mConnectionDialogInfo = dialogInfo;
        updateTitle();
        dismissProgress();
    }

    public void showConnected() {
        // Skipped when the dialog is not showing. Otherwise it flips to the empty child and hides
        // both buttons, which relies on showDialog having set them.
        if (mDialog.isShowing()) {
            if (mConnectionDialogInfo.connection instanceof Host) {
                ((ImageView) mRootView.findViewById(R.id.host_icon)).setImageDrawable(
                        OsIconFactory.getIconProvider(mConnectionDialogInfo.connection.getOsModelType()).getConnectedDrawable(
                                mAppCompatActivity
                        )
                );
            }
            mStateTitle.setText(mAppCompatActivity.getString(
                    R.string.connected));
            mRequestTypeViewFlipper.setDisplayedChild(
                    mRequestTypeViewFlipper.indexOfChild(mRootView.findViewById(R.id.empty_layout)));
            mPositiveButton.setVisibility(View.GONE);
            mNegativeButton.setVisibility(View.GONE);
        }
    }

    public void showConnectionLogs(KeyboardInteractiveRequestActivity.ButtonClickListener listener) {
        mStateTitle.setText(mAppCompatActivity.getString(
                R.string.connecting));
        // Shows every line gathered so far; if no line has arrived, the text view is set to null
        // and appears empty.
        showLogs(mConnectionLogs);
        prepareButtons(null, R.string.cancel, null, view -> listener.onNegativeClick());
    }

    public void showConnectionType(View.OnClickListener onConnectionTypeSelected) {
        promptConnectionType(onConnectionTypeSelected);
    }

    public void showErrorLogs(KeyboardInteractiveRequestActivity.ButtonClickListener<Void> listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.connection_failed));
        // Shows the message from the dialog info rather than the gathered logs. Through
        // prepareButtons only OK stays visible; it calls onPositiveClick(null).
        showLogs(mConnectionDialogInfo.message);
        prepareButtons(R.string.ok, R.string.retry_dialog_button_text, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPositiveClick(null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNegativeClick();
            }
        });
    }

    public void showKeyboardInteractive(KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        mKeyboardInteractiveListener = listener;
        promptPassword(preparePromptKeyboardInteractive(mConnectionDialogInfo.message), listener);
    }

    public void showProgress(KeyboardInteractiveRequestActivity.ButtonClickListener listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.connecting));
        // The progress bar starts animating while the current flipper child stays in place; only
        // the cancel button is shown, and it needs an earlier showDialog.
        mConnectionProgressBar.setIndeterminate(true);
        prepareButtons(null,
                R.string.cancel, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onNegativeClick();
                    }
                });
    }

    public void showPromptPassphrase(KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        promptPassphrase(listener);
    }

    public void showPromptPassword(KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        promptPassword(preparePromptPasswordView(), listener);
    }

    public void showPromptUsername(KeyboardInteractiveRequestActivity.ButtonClickListener<Parcelable> listener) {
        promptUsername(listener);
    }

    public void showPromptYesNo(KeyboardInteractiveRequestActivity.ButtonClickListener listener) {
        promptRequestFingerprint(mConnectionDialogInfo.message, listener);
    }

    /**
     * Runs after the lock screen confirms: the toggle is checked and the field in the remembered
     * layout is unmasked. The remembered layout is not cleared here.
     */
    public void showRealLetters() {
        if (mLayoutWithToggleLockButton != null) {
            ToggleButton toggleButton = initToggleButtonForPassword(mLayoutWithToggleLockButton);
            toggleButton.setChecked(true);
            toggleButton.setBackgroundResource(R.drawable.btn_pass_unlock);
            initTextInputLayoutForPassword(mLayoutWithToggleLockButton).getEditText().setTransformationMethod(null);
            KeyboardUtils.showKeyboard(mAppCompatActivity);
        }
    }

    public void showYubiKeysRecyclerView(ArrayList<YubiKeyCode> codes) {
        // The list appears only for the first marker branch: ready for codes and not PAM. Each tap
        // sends its code through applyCodeFromYubiKey, and the keyboard is hidden so it does not
        // cover the list.
        if (mVerificationKeysFromYubiKey != null && mIsReadyForYubiKey && !mIsPAMAuth) {
            YubiKeyCodesAdapter adapter = new YubiKeyCodesAdapter(mAppCompatActivity, codes);
            adapter.setOnItemClickListener(
                    new ItemClickListener() {
                        @Override
                        public void onItemClick(YubiKeyCode yubiKeyCode) {
                            applyCodeFromYubiKey(yubiKeyCode.getCode());
                        }
                    });
            mVerificationKeysFromYubiKey.setLayoutManager(new LinearLayoutManager(mAppCompatActivity));
            mVerificationKeysFromYubiKey.setAdapter(adapter);
            mYubiKeyLayout.setVisibility(View.VISIBLE);
            hideKeyboard(true, mConnectionDialogInfo.isTerminalSession);
        }
    }

    /**
     * Drops the remembered layout after a failed or cancelled lock check; the text stays masked
     * and the keyboard is reopened.
     */
    public void stayPointsInsteadLetters() {
        mLayoutWithToggleLockButton = null;
        KeyboardUtils.showKeyboard(mAppCompatActivity);
    }

    public void updateConnectionLogs(String log) {
        // Appends with a newline separator: after "a" then "b" the buffer is "a\nb"; the first
        // line is stored without a leading newline.
        mConnectionLogs = mConnectionLogs == null ? log : mConnectionLogs + "\n" + log;
        final View connectionLogsLayout = mRootView.findViewById(R.id.log_layout);
        // Lines are always buffered, but the text view is refreshed and scrolled to the bottom
        // only while the log child is displayed.
        if (mRequestTypeViewFlipper.getDisplayedChild() == mRequestTypeViewFlipper.indexOfChild(connectionLogsLayout)) {
            final ScrollView scrollView = (ScrollView) connectionLogsLayout.findViewById(R.id.log_scroll_view);
            TextView logsTextView = (TextView) connectionLogsLayout.findViewById(R.id.log_text_view);
            logsTextView.setText(mConnectionLogs);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }
}
