package com.server.auditor.ssh.client.utils.sort;

/**
 * How the host, snippet and command lists are ordered; stored by name in the preferences.
 */
public enum SortType {
    /**
     * Names are stored; order must match R.array.sort_types.
     */
    ByName, ByDate
}
