/*
 * Receives storage changes as int codes: key added, key removed, all keys removed, all RSA keys
 * removed, or 4 for unknown.
 */
package com.valmenex.termius.libtermius;

public interface SshAgentStorageObserver {
    public static final int EVENT_TYPE_KEY_ADDED = 0;
    public static final int EVENT_TYPE_KEY_REMOVED = 1;
    public static final int EVENT_TYPE_ALL_KEYS_REMOVED = 2;
    public static final int EVENT_TYPE_ALL_RSA_KEYS_REMOVED = 3;
    public static final int EVENT_TYPE_UNKNOWN = 4;

    void onStateChanged(int event);
}
