package com.server.auditor.ssh.client.utils.sort;

/**
 * How a list is ordered: by name, or by date (newest first). Stored in the preferences by name.
 */
public enum SortType {
    ByName,
    ByDate
}
