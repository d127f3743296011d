/*
 * Shows a warning confirmation dialog built from fixed string resources. The caller's listener
 * handles only the positive button; the negative button closes the dialog without any callback.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;

public class RepeatConfirmDialog {
    public static void show(Context context, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_warning_grey600_36dp)
                .setTitle(R.string.repeat_dialog_title)
                .setMessage(R.string.repeat_dialog_message)
                .setPositiveButton(R.string.repeat_dialog_ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
