package com.server.auditor.ssh.client.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Serves the app's database to the adapters: content://AUTHORITY/name reaches the table or view
 * of that name, and content://AUTHORITY/name/id its row with that _id.
 */
public class SAContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.server.auditor.ssh.client.database";

    private SADatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SADatabaseHelper(getContext());
        return true;
    }

    /**
     * The table or view the URI names; unknown names are refused, so no SQL comes from a URI.
     */
    private static String getName(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !SADatabaseHelper.NAMES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    /**
     * Adds the URI's row id, if any, to the selection as a parameter.
     */
    private static String withId(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere(selection, "_id = ?");
    }

    private static String[] withIdArg(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(1)});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(getName(uri), projection, withId(uri, selection),
                withIdArg(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(getName(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * All rows in one transaction; returns how many were inserted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String name = getName(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int inserted = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                if (db.insert(name, null, row) != -1) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(getName(uri), withId(uri, selection), withIdArg(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(getName(uri), values, withId(uri, selection), withIdArg(uri, selectionArgs));
    }
}
