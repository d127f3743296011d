package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;

/**
 * Marker interface for Android SharedPreferences used by the app.
 */
public interface AppPreferences extends SharedPreferences {
    // marker only
}
