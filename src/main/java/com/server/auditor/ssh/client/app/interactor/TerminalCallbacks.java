/*
 * Callback contract for a terminal UI: the outer methods report a picked key, a key with an action
 * value, a cancel, or a request-coded Bundle result, and the nested interface covers connection
 * prompts.
 */
package com.server.auditor.ssh.client.app.interactor;

import android.os.Bundle;

public interface TerminalCallbacks {
    void onItemSelected(String key);

    void onItemSelectedWithValue(String action, String value);

    void onCancel();

    void onActionResult(int requestCode, Bundle result);

    interface ConnectionCallbacks {
        void onCredentialsEntered(String password, String sshKey, String keyPassword);

        void onItemDeleted(String key);

        void onNameEntered(String value);

        void onRetry();

        void onDismiss();
    }
}
