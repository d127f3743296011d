/*
 * Passes an S3 storage class change result back to the dialog caller. On success it replays the
 * saved click on the listener with the original dialog and which; onFinished only logs a message.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.content.DialogInterface;

import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.transfer.BaseSftpManager;

import logging.core.Logger;

class StorageClassCallback implements BaseSftpManager.StorageClassListener {

    final DialogInterface.OnClickListener listener;
    final DialogInterface dialogInterface;
    final int which;

    StorageClassCallback(SftpDialogs sftpDialogs, DialogInterface.OnClickListener listener, DialogInterface dialogInterface, int which) {
        this.listener = listener;
        this.dialogInterface = dialogInterface;
        this.which = which;
    }

    /**
     * The new class is not passed on; the listener only learns that a change happened.
     */
    @Override
    public void onStorageClassChanged(StorageClass storageClass) {
        listener.onClick(dialogInterface, which);
    }

    @Override
    public void onFinished() {
        Logger.log("--- Error change storage class", new Object[0]);
    }
}
