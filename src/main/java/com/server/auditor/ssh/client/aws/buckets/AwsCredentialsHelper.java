/*
 * Handles stored AWS settings: it removes the four AWS entries from the app's secure storage and
 * asks the user to confirm forgetting the credentials.
 */
package com.server.auditor.ssh.client.aws.buckets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

public class AwsCredentialsHelper {

    /**
     * The system property that points the S3 clients at another endpoint, such as a server on this
     * machine.
     */
    public static final String S3_ENDPOINT_PROPERTY = "aws.s3.endpoint";

    /**
     * Removes the two key entries that AwsImportFragment checks to lock its fields, plus the
     * bucket and region entries that the view model reads at construction. A view model created
     * afterwards starts with empty keys and the default region.
     */
    public static void clearStoredCredentials() {
        final SecureStorage storage = TermiusStorage.getInstance().getSecureStorage();
        storage.remove("6150B9DD15CA7CE6C1BE16FFDD83");
        storage.remove("617F64535997E3A43AE129A5C868");
        storage.remove("6177735F73335F6275636B65745F6E616D65");
        storage.remove("6177735F73335F726567696F6E5F6E616D65");
    }

    /**
     * This only asks the user. Cancel just dismisses, and the forgetting itself is left to the
     * listener passed in for the Forget button.
     */
    public static void showForgetCredentialsDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.aws_forget_credentials_title)
                .setMessage(R.string.aws_forget_credentials_message);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .setPositiveButton("Forget", listener)
                .show();
    }
}
