/*
 * Account state for a trial account; its private pro-mode flag is never assigned and stays false.
 */
package com.server.auditor.ssh.client.models;

public final class TrialAccount extends AccountState {

    private boolean proModeActive;

    public TrialAccount() {
        super(null);
    }

    @Override
    public boolean isProModeActive() {
        return proModeActive;
    }
}
