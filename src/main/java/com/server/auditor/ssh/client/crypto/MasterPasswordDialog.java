/*
 * Builds and manages a non-cancelable master-password prompt. On unlock it hashes the typed
 * password, hands hash and password to the registered MasterPasswordCallbacks, and shows a
 * progress dialog. Two AesKeyGenerator instances get KeyStorageHandlers for the encryption and
 * HMAC key types, both sharing one KeyStoredListener. That listener fires onSessionLocked and
 * closes the progress once the key provider reports ready. A logged-in user sees a full-screen
 * form with their username and a summary of item counts; others get a short password request.
 */
package com.server.auditor.ssh.client.crypto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.changepassword.SessionCleaner;
import com.server.auditor.ssh.client.callbacks.ActionListener;
import com.server.auditor.ssh.client.crypto.api.KeyStoredListener;
import com.server.auditor.ssh.client.crypto.api.MasterPasswordCallbacks;
import com.server.auditor.ssh.client.keystorage.KeyStorageHandler;
import com.server.auditor.ssh.client.synchronization.BulkModelCreator;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;

import java.util.ArrayList;

public class MasterPasswordDialog {

    /**
     * Set through setListener and may stay null, so each call on it is null-checked.
     */
    private MasterPasswordCallbacks listener;

    /**
     * Created once by createDialog in the constructor and reused by showDialog and hide.
     */
    private AlertDialog dialog;

    private final ProgressDialogHelper progressDialog;

    private Context context;
    private final CryptoKeyProvider keyProvider;

    /**
     * setUpKeyManagers gives this generator the encryption-type handler and the next one the
     * HMAC-type handler.
     */
    private final AesKeyGenerator unlockCallbacks = new AesKeyGenerator();
    private final AesKeyGenerator lockCallbacks = new AesKeyGenerator();

    /**
     * Uses the TermiusStorage singleton as key provider, wires the key handlers, builds a fully
     * dimmed progress dialog, then inflates the prompt.
     */
    public MasterPasswordDialog(Context context) {
        this.context = context;
        keyProvider = TermiusStorage.getInstance();
        setUpKeyManagers();
        progressDialog = new ProgressDialogHelper(context.getResources().getString(R.string.progressdialog_login));
        progressDialog.setDimAmount(1);
        createDialog(context);
    }

    /**
     * Runs after any key is stored and does nothing while keyProvider.isReady() is false, so only
     * a store that finds the provider ready notifies the listener and closes the progress.
     */
    private void onKeysReady() {
        if (keyProvider.isReady()) {
            if (listener != null) {
                listener.onSessionLocked();
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Produces text such as "3 groups, 5 hosts, Autocomplete suggestions": each non-zero count is
     * followed by its label in the fixed order below, and the closing phrase is always appended.
     * With every count zero the result is just "Autocomplete suggestions".
     */
    private String buildLostDataSummary() {
        SharedPreferences preferences = TermiusStorage.getInstance().getPreferences();
        String summary = "";
        String lastSyncTime = preferences.getString("Last Synced Time for bulk", "");
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
        BulkModelCreator bulkModelCreator = new BulkModelCreator();
        BulkModel bulkModel = bulkModelCreator.getBulkModel(false, adapterRegistry, lastSyncTime);
        // types and counts are parallel lists matched by index, so a new kind of item must be
        // added to both at the same position.
        ArrayList<String> types = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        types.add(" groups, ");
        types.add(" hosts, ");
        types.add(" known hosts, ");
        types.add(" port knocking rules, ");
        types.add(" snippets, ");
        types.add(" rules, ");
        types.add(" proxies, ");
        types.add(" ssh configs, ");
        types.add(" identities, ");
        types.add(" keys, ");
        types.add(" tags, ");
        types.add(" telnet configs, ");
        counts.add(bulkModel.groups.size());
        counts.add(bulkModel.hosts.size());
        counts.add(bulkModel.knownHosts.size());
        counts.add(bulkModel.mPortKnockingBulks.size());
        counts.add(bulkModel.mSnippetBulks.size());
        counts.add(bulkModel.pfRules.size());
        counts.add(bulkModel.proxies.size());
        counts.add(bulkModel.sshConfigs.size());
        counts.add(bulkModel.sshIdentities.size());
        counts.add(bulkModel.sshKeys.size());
        counts.add(bulkModel.tags.size());
        counts.add(bulkModel.telnetConfigs.size());

        // Labels already carry their leading space and trailing comma, so counts are concatenated
        // with no separator of their own.
        for (int i = 0; i < counts.size(); i++) {
            if (counts.get(i) != 0) {
                summary = summary.concat(String.valueOf(counts.get(i)) + types.get(i));
            }
        }
        return summary.concat("Autocomplete suggestions");
    }

    /**
     * One listener serves both handlers, so onKeysReady runs after either key type is stored.
     */
    private void setUpKeyManagers() {
        KeyStoredListener listener = new KeyStoredListener() {
            @Override
            public void onKeyStored() {
                onKeysReady();
            }
        };

        final KeyStorageHandler lockKeyHandler = new KeyStorageHandler(
                CryptoKeyProvider.KeyType.HMAC,
                keyProvider,
                listener
        );

        final KeyStorageHandler unlockKeyHandler = new KeyStorageHandler(
                CryptoKeyProvider.KeyType.ENCRIPTION,
                keyProvider,
                listener
        );

        unlockCallbacks.setListener(unlockKeyHandler);
        lockCallbacks.setListener(lockKeyHandler);
    }

    public void hide() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Closes any progress dialog first, returns early if the prompt is already visible, and
     * otherwise records unauthorized_request in preferences before showing.
     */
    public void showDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (dialog.isShowing()) {
            return;
        }

        TermiusStorage.getInstance().getPreferences().edit().putBoolean("unauthorized_request", true).apply();

        dialog.show();

        // Dims everything behind the prompt fully and clears the not-focusable flags so the soft
        // keyboard can serve the password field.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 1;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public void setListener(MasterPasswordCallbacks listener) {
        this.listener = listener;
    }

    /**
     * With empty text, unlock re-shows the prompt and shows a toast instead of calling the
     * listener.
     */
    public void bindButtons(Button unlockButton, Button logoutButton, final EditText editText, ActionListener actionListener) {
        unlockButton.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(editText.getText())) {
                String password = editText.getText().toString();

                if (listener != null) {
                    // The listener receives the CryptoHelper hash first and the raw password
                    // second.
                    listener.onPasswordEntered(CryptoHelper.hashSecret(password), password);
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show(context);
                }

                // The field is cleared once the password has been handed on, while the progress
                // dialog waits for key storage.
                editText.setText(null);

            } else {
                showDialog();
                Toast.makeText(context, R.string.toast_connection_failed_by_password, Toast.LENGTH_SHORT).show();
            }
        });

        // Logout clears the field, signs out and redirects, notifies onPasswordChanged, then runs
        // actionListener, which createDialog sets to dismiss the prompt and the progress.
        logoutButton.setOnClickListener(v -> {
            editText.setText("");
            SessionCleaner.signOutAndRedirect(context);

            if (listener != null) {
                listener.onPasswordChanged();
            }
            actionListener.onAction();
        });
    }

    /**
     * isLoggedIn is checked twice, first to pick layout and theme and again to pick view ids; the
     * ids in each branch belong to the layout inflated in the matching branch above.
     */
    private void createDialog(Context context) {
        final View promptsView;
        AlertDialog.Builder alertDialogBuilder;
        if (TermiusStorage.getInstance().isLoggedIn()) {
            promptsView = LayoutInflater.from(context).inflate(R.layout.layout_master_password_screen, null);
            alertDialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        } else {
            promptsView = LayoutInflater.from(context).inflate(R.layout.master_password_dialog_request, null);
            alertDialogBuilder = new AlertDialog.Builder(context);
        }

        alertDialogBuilder.setView(promptsView);
        // Not cancelable, so back press and outside touches leave it open; it closes through the
        // logout action or hide.
        alertDialogBuilder.setCancelable(false);
        dialog = alertDialogBuilder.create();

        Button unlockButton;
        Button logoutButton;
        EditText password;

        if (TermiusStorage.getInstance().isLoggedIn()) {
            TextView lostDataValue = (TextView) promptsView.findViewById(R.id.lost_data_value);
            lostDataValue.setText(buildLostDataSummary());
            TextInputLayout emailContainer = (TextInputLayout) promptsView.findViewById(R.id.email_text_input_layout);
            TextInputLayout passwordContainer = (TextInputLayout) promptsView.findViewById(R.id.password_text_input_layout);

            EditText email = emailContainer.getEditText();
            password = passwordContainer.getEditText();
            // Shows the stored username and makes the field non-focusable so it cannot be edited.
            email.setText(TermiusStorage.getInstance().getApiKey().getUsername());
            email.setFocusable(false);
            unlockButton = (Button) promptsView.findViewById(R.id.unlock_button);
            logoutButton = (Button) promptsView.findViewById(R.id.logout_button);
        } else {
            dialog.setTitle(R.string.request_password);
            dialog.setMessage(context.getResources().getString(R.string.set_changed_password));
            password = (EditText) promptsView.findViewById(R.id.editForPassword);
            password.setHint(R.string.master_password_hint);
            unlockButton = (Button) promptsView.findViewById(R.id.buttonOk);
            logoutButton = (Button) promptsView.findViewById(R.id.buttonLogout);
        }

        // The action dismisses and then cancels the prompt, and closes the progress dialog if it
        // is still showing.
        bindButtons(unlockButton, logoutButton, password, () -> {
            dialog.dismiss();
            dialog.cancel();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    public void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
