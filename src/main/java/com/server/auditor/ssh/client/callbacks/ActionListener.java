package com.server.auditor.ssh.client.callbacks;

/**
 * Told when an action is done, e.g. the password dialog's buttons closing their dialogs.
 */
public interface ActionListener {
    /**
     * Carries no result; the listener only learns that the action has happened.
     */
    void onAction();
}
