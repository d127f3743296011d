/*
 * Lets the user write an SSH key pair to files in a chosen folder on external storage. The
 * constructor builds the dialog at once, filling in the key's label as the file name and a default
 * folder under the external storage root; both can be edited. The positive button passes the
 * edited values to exportKeys. That method writes the public key to name.pub and the private key
 * to name, registers each file with the media scanner, and reports success or failure in a toast.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("UnusedDeclaration")
public class KeyExportDialog {
    private final Context context;
    /**
     * Built once in the constructor and reused by show, so the fields keep what was typed between
     * showings.
     */
    private final AlertDialog dialog;

    public KeyExportDialog(Context context, SshKeyDBModel keyDBModel) {
        this.context = context;
        dialog = createDialog(keyDBModel);
    }

    private AlertDialog createDialog(final SshKeyDBModel keyDBModel) {
        View view = View.inflate(context, R.layout.export_key_dialog, null);
        final EditText keyName = (EditText) view.findViewById(R.id.key_name);
        final EditText keyDirectory = (EditText) view.findViewById(R.id.key_directory);
        // The default folder is the external storage root plus two fixed subfolders.
        String directoryName = Environment.getExternalStorageDirectory() + File.separator
                + "Termius" + File.separator + "SshKeys";
        keyName.setText(keyDBModel.getLabel());
        keyDirectory.setText(directoryName);

        // The colour is resolved now but applied in the show listener, because the dialog's
        // buttons only exist once it is shown.
        int defaultButtonColor = ThemeUtils.resolveThemeAttribute(context, R.attr.mainActiveColor);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_export_key)
                .setView(view)
                .setPositiveButton(R.string.dialog_positive_export_key,
                        (dcialog, which) -> exportKeys(keyDirectory.getText().toString()
                                , keyName.getText().toString(), keyDBModel))
                .setNegativeButton(R.string.dialog_negative_export_key, null)
                .create();

        dialog.setOnShowListener(dialog1 -> {
            final AlertDialog alertDialog = (AlertDialog) dialog1;
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(defaultButtonColor);
            Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            cancelButton.setTextColor(defaultButtonColor);
        });

        return dialog;
    }

    /**
     * True only when the state equals MEDIA_MOUNTED; a read-only mount reports a different state
     * and gives false.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private boolean exportKeys(String pathToFolder, String
            keyName, SshKeyDBModel keyDBModel) {
        // Returns false without any toast when storage is not mounted or either string is null.
        if (!isExternalStorageMounted() || keyName == null || pathToFolder == null) {
            return false;
        }
        File folder = new File(pathToFolder);
        // mkdirs creates any missing parent folders; its result is not checked, and a folder that
        // cannot be made surfaces as an IOException when the files are created.
        folder.mkdirs();
        // Example: the name id_rsa gives id_rsa.pub and id_rsa in the same folder.
        File publickey = new File(pathToFolder, keyName + ".pub");
        File privatekey = new File(pathToFolder, keyName);
        try {
            //noinspection ResultOfMethodCallIgnored
            publickey.createNewFile();
            //noinspection ResultOfMethodCallIgnored
            privatekey.createNewFile();
            // FileOutputStream truncates an existing file, so exporting again under the same name
            // overwrites both files.
            FileOutputStream outPublic = new FileOutputStream(publickey);
            // getBytes encodes with the platform default charset.
            outPublic.write(keyDBModel.getPublicKey().getBytes());
            outPublic.close();
            // scanFile adds the new file to the media store, so apps that browse media can see it.
            MediaScannerConnection.scanFile(TermiusApplication.getTermiusAppContext(),
                    new String[]{publickey.getAbsolutePath()}, null, null);

            FileOutputStream outPrivate = new FileOutputStream(privatekey);
            outPrivate.write(keyDBModel.getPrivateKey().getBytes());
            outPrivate.close();
            MediaScannerConnection.scanFile(TermiusApplication.getTermiusAppContext(),
                    new String[]{privatekey.getAbsolutePath()}, null, null);
            Toast.makeText(context, R.string.toast_export_sucsses, Toast.LENGTH_SHORT).show();
            return true;
        } catch (IOException e) {
            Toast.makeText(context, R.string.toast_export_failed, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return false;
        }
    }
}
