/*
 * Account state for a pro account; its private pro-mode flag is never assigned and so reads false.
 */
package com.server.auditor.ssh.client.models;

public final class ProAccount extends AccountState {

    private boolean proModeActive;

    public ProAccount() {
        super(null);
    }

    @Override
    public boolean isProModeActive() {
        return proModeActive;
    }
}
