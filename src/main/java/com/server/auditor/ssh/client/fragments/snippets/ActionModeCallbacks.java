/*
 * Callbacks reporting when a selection action mode starts and ends.
 */
package com.server.auditor.ssh.client.fragments.snippets;

public interface ActionModeCallbacks {

    void onActionModeStart();

    void onDismiss();

}
