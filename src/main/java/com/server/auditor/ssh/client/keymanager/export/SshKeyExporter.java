/*
 * Static helpers for a stored SSH key: they open its edit screen, share it as files or start the
 * export dialog, and they clear a cache folder on external storage. shareKey writes the key text
 * into the app's internal files directory and hands content URIs from the app's FileProvider to a
 * system chooser. The static filesDir field is shared state: shareKey sets it before calling
 * writeKeyFile, so writeKeyFile depends on having been called from that path. clearCache works on
 * a separate external-storage path and does not touch the files that shareKey writes.
 */
package com.server.auditor.ssh.client.keymanager.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.utils.dialogs.KeyExportDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import analytics.tracking.core.manager.TrackingManager;

public class SshKeyExporter {
    /**
     * Built once when the class loads, from the external storage root plus three fixed folder
     * names; clearCache is its only reader.
     */
    private static final String cachePath = Environment.getExternalStorageDirectory()
                                         + File.separator + "Termius"
                                         + File.separator + "SshKeys"
                                         + File.separator + "Cache";
    /**
     * Set by shareKey on each call so that writeKeyFile knows where to put files; it stays null
     * until shareKey has run once.
     */
    private static File filesDir;

    /**
     * Records a tracking event, then opens the change activity with action "edit", the model and
     * its database id as extras.
     */
    public static void openKeyActivity(Context context, SshKeyDBModel model, long keyId) {
        TrackingManager.trackKeyOpened(model);
        Intent intent = new Intent(context, SshKeyManagerChangeActivity.class);
        intent.setAction("edit");
        intent.putExtra("ssh_key_extra", model);
        intent.putExtra("idOfKeyOfDataBase", keyId);
        context.startActivity(intent);
    }

    /**
     * Returns without doing anything if external storage is not mounted. Otherwise the public key
     * is written as "<label>.pub" and the private key as "<label>", so a label "work" gives
     * "work.pub" and "work". Each file is attached only if it exists after the write.
     */
    public static void shareKey(Context context, SshKeyDBModel model) {
        if (!KeyExportDialog.isExternalStorageMounted())
            return;

        String targetFileName = model.getLabel();

        ArrayList<Uri> attachments = new ArrayList<Uri>();
        filesDir = context.getFilesDir();

        File tempPublicKeyFile = writeKeyFile(targetFileName + ".pub", model.getPublicKey().getBytes());
        if (tempPublicKeyFile.exists()) {
            Uri fileUri = toContentUri(tempPublicKeyFile);
            attachments.add(fileUri);
        }

        File tempPrivateKeyFile = writeKeyFile(targetFileName, model.getPrivateKey().getBytes());
        if (tempPrivateKeyFile.exists()) {
            Uri fileUri = toContentUri(tempPrivateKeyFile);
            attachments.add(fileUri);
        }
        final Intent shareIntent = new Intent("android.intent.action.SEND_MULTIPLE");
        shareIntent.setType("*/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        // The chooser lets the user pick any app that takes several streams of any type; its title
        // is "Email:".
        context.startActivity(Intent.createChooser(shareIntent, "Email:"));
    }

    public static void exportKey(Context context, SshKeyDBModel model) {
        new KeyExportDialog(context, model).show();
    }

    /**
     * The authority string must match the FileProvider declared for the app, or getUriForFile
     * throws.
     */
    private static Uri toContentUri(File file) {
        return FileProvider.getUriForFile(TermiusApplication.getTermiusAppContext(), "com.server.auditor.ssh.client.fileprovider", file);
    }

    /**
     * The file is returned even when the write fails, because the IOException is only printed;
     * callers check exists() to decide whether to attach it.
     */
    private static File writeKeyFile(String name, byte[] content) {
        File file = new File(filesDir, name);
        try {
            file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Deletes the files directly inside the cache folder and then the folder itself. A null
     * listing returns early and leaves the folder in place; subfolders are not emptied, so the
     * final delete fails if any exist.
     */
    public static void clearCache() {
        File path = new File(SshKeyExporter.cachePath);

        if (path.isDirectory()) {
            String[] children = path.list();

            if (children == null)
                return;

            for (int i = 0; i < children.length; i++) {
                new File(path, children[i]).delete();
            }
        }

        path.delete();
    }
}
