/*
 * Prompt listener; onPasswordEntered gets the hashed secret, then the raw password.
 */
package com.server.auditor.ssh.client.crypto.api;

public interface MasterPasswordCallbacks {
    void onSessionLocked();
    void onPasswordEntered(String token, String password);
    void onPasswordChanged();
}
