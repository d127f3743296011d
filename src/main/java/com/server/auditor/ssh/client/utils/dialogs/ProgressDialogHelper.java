/*
 * Wraps a ProgressDialog that cannot be cancelled by the back key or by touching outside it. The
 * dialog is created on the first show, with that call's context, and reused afterwards. Title and
 * message are set only when they are non-empty, and an optional dim amount is applied to the
 * window on each show.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;

public class ProgressDialogHelper {


    private ProgressDialog dialog;
    private String title = "";
    private String message;
    /**
     * -1 means unset, and the window keeps its default dim.
     */
    private float dimAmount = -1;

    public ProgressDialogHelper(String message) {
        this.message = message;
    }

    public ProgressDialogHelper(String title, String message) {
        this.title = title;
        this.message = message;
    }
    private void createDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
    }

    public void show(Context context) {
        // With a null context nothing is shown and no dialog is created.
        if (context == null) return;
        // Later calls reuse the first dialog even when a different context is passed, and its
        // title and message stay as they were when it was created.
        if (dialog == null) {
            createDialog(context);
        }
        dialog.show();
        // Applied after show, once the window exists, so a value set with setDimAmount after
        // creation still takes effect on the next show.
        if (dimAmount != -1) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = dimAmount;
            dialog.getWindow().setAttributes(params);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
