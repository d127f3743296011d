package com.server.auditor.ssh.client.app;

/**
 * A snapshot of the account state for the connection editors, taken by refresh() so that one
 * editor screen reads one consistent state.
 */
public final class AppState {

    private static final AppState instance = new AppState();

    private boolean loggedIn;
    private boolean proMode;
    private boolean sharingEnabled;

    private AppState() {
    }

    public static AppState getInstance() {
        return instance;
    }

    public void refresh() {
        TermiusStorage storage = TermiusStorage.getInstance();
        loggedIn = storage.isLoggedIn();
        proMode = storage.isProModeActive();
        sharingEnabled = storage.isSharingEnabled();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * True when the paid features were on at the last refresh.
     */
    public boolean isProMode() {
        return proMode;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }
}
