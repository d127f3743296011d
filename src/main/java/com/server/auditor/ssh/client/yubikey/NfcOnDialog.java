/*
 * Non-cancelable alert titled for NFC being on. The positive button opens the system NFC settings,
 * or the wireless settings on older releases, and then closes the dialog. The negative button only
 * closes it.
 */
package com.server.auditor.ssh.client.yubikey;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.server.auditor.ssh.client.R;

/**
 * Dialog to prompt user enable Wireless settings/NFC
 */
public class NfcOnDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot dismiss it, so one of the two buttons must be
        // tapped.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nfc_on)
                .setMessage(R.string.nfc_message)
                .setPositiveButton(
                        R.string.enable_nfc
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String action;
                                // Settings.ACTION_NFC_SETTINGS exists from API 16, so earlier
                                // releases get the general wireless settings screen.
                                if (Build.VERSION.SDK_INT >= 16)
                                    action = Settings.ACTION_NFC_SETTINGS;
                                else {
                                    action = Settings.ACTION_WIRELESS_SETTINGS;
                                }
                                Intent intent = new Intent(action);
                                // The settings screen is started through the fragment, and the
                                // dialog is dismissed right after, so it is gone when the user
                                // returns.
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel_yubikey_nfc,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only closes the dialog; NFC state and settings are
                                // left as they are.
                                dialog.dismiss();
                            }
                        }
                ).create();
    }
}
