/*
 * Schema patch that adds a nullable TEXT key_type column to the ssh_key table. An SQLiteException,
 * such as one for a column that already exists, is printed and swallowed, so apply does not throw
 * it.
 */
package com.server.auditor.ssh.client.database.patches.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.server.auditor.ssh.client.database.patches.AbsPatch;

import java.util.Locale;

public final class SshKeyTypePatch extends AbsPatch {

    @Override
    public void apply(SQLiteDatabase db, Context context) {
        try {
            String format = String.format(
                    Locale.ENGLISH,
                    "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT null",
                    "ssh_key",
                    "key_type"
            );
            db.execSQL(format);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
}
