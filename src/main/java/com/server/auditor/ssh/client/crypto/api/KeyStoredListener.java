/*
 * Single no-argument callback; MasterPasswordDialog uses it to recheck key readiness.
 */
package com.server.auditor.ssh.client.crypto.api;

public interface KeyStoredListener {
    void onKeyStored();
}
