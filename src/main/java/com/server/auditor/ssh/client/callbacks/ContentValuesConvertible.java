package com.server.auditor.ssh.client.callbacks;

import android.content.ContentValues;

/**
 * A model that can be written as one database row.
 */
public interface ContentValuesConvertible {

    /**
     * The returned keys must be column names of the table the row is written to.
     */
    ContentValues toContentValues();
}
