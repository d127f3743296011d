/*
 * Hands out the app's two preference stores, primary and secondary.
 */
package com.server.auditor.ssh.client.app;

public interface PreferencesProvider {
    AppPreferences getPrimaryPreferences();
    AppPreferences getSecondaryPreferences();
}
