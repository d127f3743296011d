/*
 * Builds the dialog once in the constructor and shows it only when show is called. The spinner
 * lists every host from the hosts database adapter, and the public key field starts with the key's
 * own public part; the key path and script fields are read as typed when the export button is
 * pressed. exportKey then opens an exec session through SessionManager and reports the outcome
 * with a toast from the listener's disconnect or failure callback.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.spinner.HostSpinnerAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session2.SessionListener;
import com.server.auditor.ssh.client.suggestion.item.HostItem;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.arch.KeyExportExecCommand;

import java.util.ArrayList;
import java.util.List;

import app.terminal.session.base.BaseSession;

/**
 * Installs a key's public part on a saved host: the script runs there in an exec session, with $1
 * the key file on the host, $2 the public key and $3 the host's password.
 */
public class KeyExportToHostDialog {
    private final Context context;
    private final AlertDialog dialog;

    public KeyExportToHostDialog(Context context, SshKeyDBModel keyDBModel) {
        this.context = context;
        View view = View.inflate(context, R.layout.export_key_to_host_dialog, null);
        Spinner hosts = view.findViewById(R.id.spinner);
        final EditText keyPath = view.findViewById(R.id.editText_ssh_exp_s1);
        final EditText publicKey = view.findViewById(R.id.editText_ssh_exp_s2);
        final EditText script = view.findViewById(R.id.editText_ssh_exp_script);
        List<HostItem> items = new ArrayList<>();
        // Each HostItem gets its place in the list as its index: 0 for the first host, 1 for the
        // next.
        for (Host host : AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            items.add(new HostItem(host, items.size()));
        }
        HostSpinnerAdapter adapter = new HostSpinnerAdapter(context);
        adapter.setItems(items);
        hosts.setAdapter(adapter);
        // Only a starting value: whatever the field holds when the button is pressed is what gets
        // sent.
        publicKey.setText(keyDBModel.getPublicKey());

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.export_to_host)
                .setView(view)
                .setPositiveButton(R.string.dialog_positive_export_key, (d, which) -> {
                    // With no hosts there is no selection, so pressing the button just closes the
                    // dialog and nothing runs.
                    if (hosts.getSelectedItem() != null) {
                        exportKey(((HostItem) hosts.getSelectedItem()).getConnection(), script.getText().toString(),
                                keyPath.getText().toString(), publicKey.getText().toString());
                    }
                })
                .setNegativeButton(R.string.dialog_negative_export_key, null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * The session closes once the script has answered; its exit status tells whether the key went in.
     */
    private void exportKey(Connection host, String script, String keyPath, String publicKey) {
        // A host without a password sends an empty one, so the command never gets null.
        String password = host.getSafeSshProperties().getPassword();
        KeyExportExecCommand command = new KeyExportExecCommand(script, keyPath, publicKey,
                password != null ? password : "", true);
        SessionManager.getInstance().connectExecSession(host, command, new SessionListener() {
            // Nothing to do on connect; the result is known only when the session ends.
            @Override
            public void onSessionConnected(BaseSession session) {
            }

            @Override
            public void onSessionDisconnected(BaseSession session) {
                // Response code 0 counts as success; any other code, as failed.
                showResult(command.getResponseCode() == 0 ? R.string.toast_export_sucsses : R.string.toast_export_failed);
            }

            @Override
            public void onSessionConnectFailed(int connectionId) {
                showResult(R.string.toast_export_failed);
            }
        }, null, false);
    }

    private void showResult(int message) {
        // Posting to the main looper puts the toast on the UI thread, whichever thread calls the
        // listener.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
