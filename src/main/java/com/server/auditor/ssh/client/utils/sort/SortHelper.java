package com.server.auditor.ssh.client.utils.sort;

/**
 * Sorting shared by the lists that the user can order.
 */
public final class SortHelper {
    /** The order of a list that the user has not sorted yet. */
    public static final SortType DEFAULT_SORT_TYPE = SortType.ByDate;

    private SortHelper() {
    }
}
