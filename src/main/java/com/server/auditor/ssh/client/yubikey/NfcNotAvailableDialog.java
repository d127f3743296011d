/*
 * Non-cancelable alert with a title, a message and a single OK button that only dismisses it.
 */
package com.server.auditor.ssh.client.yubikey;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.server.auditor.ssh.client.R;

/**
 * Dialog telling the user that NFC is not available
 */
public class NfcNotAvailableDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setCancelable(false) on the fragment blocks back-press and outside-tap dismissal, so OK
        // is the only way to close it.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nfc_not_available)
                .setMessage(R.string.nfc_not_available_msg)
                .setPositiveButton(
                        R.string.ok
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                ).create();
    }
}
