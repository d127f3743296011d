package com.server.auditor.ssh.client.database.adapters;

import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;

import java.util.List;

/**
 * Reading access to one table, as the sync code uses it.
 */
public interface AdapterInterface<T extends ContentValuesConvertible> {

    /**
     * Rows matching the where clause (all rows for null).
     */
    List<T> getItemList(String whereClause);

    /**
     * Like getItemList, with the rows' references to other rows given as the server's ids.
     */
    List<T> getItemListWithExternalReferences(String whereClause);
}
