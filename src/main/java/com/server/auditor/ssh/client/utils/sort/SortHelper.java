package com.server.auditor.ssh.client.utils.sort;

/**
 * The order a list takes while none is stored.
 */
public final class SortHelper {

    public static final SortType DEFAULT_SORT_TYPE = SortType.ByName;

    private SortHelper() {
    }
}
