package com.server.auditor.ssh.client.database.patches;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One change to the database schema, applied once when the database is created or upgraded.
 */
public abstract class AbsPatch {

    /**
     * Gets the open database to change, and a context.
     */
    public abstract void apply(SQLiteDatabase db, Context context);
}
