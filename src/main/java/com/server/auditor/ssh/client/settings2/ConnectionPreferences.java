/*
 * Reads keep-alive and permission settings once, in the constructor, from the given app
 * preferences. The getters then return those stored values, and the two permission setters let
 * callers change them afterwards.
 */
package com.server.auditor.ssh.client.settings2;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;

/**
 * Connection preferences read from the app preferences.
 */
public class ConnectionPreferences {
    private boolean hostOsPermission;
    private boolean parseHistoryPermission;
    /**
     * Each default is used twice: as the fallback string passed to the preference lookup, and as
     * the value kept when the stored text is not a valid integer, so "abc" leaves the interval at
     * 60.
     */
    private int keepAliveInterval = 60;
    private int keepAliveMaxCount = 1;

    public ConnectionPreferences(AppPreferences appPreferences) {
        String timeout = appPreferences.getString("keep_alive_interval",String.valueOf(keepAliveInterval));
        String attempts = appPreferences.getString("keep_alive_max_count",String.valueOf(keepAliveMaxCount));
        setHostOsPermission(appPreferences.getBoolean("host_os_permission", true));
        // History parsing is enabled only when the preference allows it and the storage reports it
        // as available.
        setParseHistoryPermission(appPreferences.getBoolean("parse_history_permission", true) && TermiusStorage.getInstance().isHistoryParsingAvailable());
        try {
            keepAliveInterval = Integer.parseInt(timeout);
        } catch (NumberFormatException ignored) {
        }
        try {
            keepAliveMaxCount = Integer.parseInt(attempts);
        } catch (NumberFormatException ignored) {
        }
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public int getKeepAliveMaxCount() {
        return keepAliveMaxCount;
    }

    public boolean isHostOsPermission() {
        return hostOsPermission;
    }

    public boolean isParseHistoryPermission() {
        return parseHistoryPermission;
    }

    public void setHostOsPermission(boolean hostOsPermission) {
        this.hostOsPermission = hostOsPermission;
    }

    public void setParseHistoryPermission(boolean parseHistoryPermission) {
        this.parseHistoryPermission = parseHistoryPermission;
    }
}
