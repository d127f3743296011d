package com.server.auditor.ssh.client.models;

/**
 * The kind of account the user has (free, trial, premium, team, student), as the account screens
 * show it. The subclasses pass null to the constructor, which takes no real value.
 */
public abstract class AccountState {

    /**
     * The argument is ignored.
     */
    protected AccountState(Object unused) {
    }

    public abstract boolean isProModeActive();

    /**
     * Whether the account's paid period is running, which is when pro mode is on.
     */
    public boolean isActive() {
        // Pro mode alone decides this; subclasses only override isProModeActive.
        return isProModeActive();
    }
}
