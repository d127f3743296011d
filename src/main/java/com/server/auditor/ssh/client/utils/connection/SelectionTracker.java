package com.server.auditor.ssh.client.utils.connection;

/**
 * The selection of a list adapter; the adapters keep their selected rows in BaseRecyclerAdapter,
 * so nothing more is held here.
 */
public class SelectionTracker {
}
