/*
 * Maps a group of four shortcut keys between a ShortcutGroup, a cursor row and ContentValues.
 * Unlike the synced models, it only has _id, the four shortcut columns and shortcut_order.
 * Position i in mShortcuts always pairs with COLUMNS[i], both when reading and when writing.
 * toContentValues leaves out _id, so an insert lets the database assign it.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;

/**
 * A row of shortcut_trains: four keys shown together in the terminal's shortcut bar, sorted by
 * their order value.
 */
public class ShortcutsTrainDBModel implements ContentValuesConvertible {

    /**
     * The order of this array fixes which array slot goes to which column: slot 0 is shortcut_1,
     * slot 3 is shortcut_4.
     */
    private static final String[] COLUMNS = {"shortcut_1", "shortcut_2", "shortcut_3", "shortcut_4"};

    private long mId;
    private String[] mShortcuts;
    private double mOrder;

    /**
     * mId stays 0 here because there is no setter; only the ShortcutGroup and cursor constructors
     * give an id.
     */
    public ShortcutsTrainDBModel(String[] shortcuts, double order) {
        mShortcuts = shortcuts;
        mOrder = order;
    }

    public ShortcutsTrainDBModel(ShortcutGroup group) {
        mId = group.getId();
        mShortcuts = group.getKeys();
        mOrder = group.getPosition();
    }

    public ShortcutsTrainDBModel(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mShortcuts = new String[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length; i++) {
            mShortcuts[i] = cursor.getString(cursor.getColumnIndex(COLUMNS[i]));
        }
        mOrder = cursor.getDouble(cursor.getColumnIndex("shortcut_order"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The loop indexes mShortcuts up to COLUMNS.length. An array shorter than four throws
        // ArrayIndexOutOfBoundsException, and any entries past the fourth are not stored.
        for (int i = 0; i < COLUMNS.length; i++) {
            cv.put(COLUMNS[i], mShortcuts[i]);
        }
        // The order is a double, so it is stored as a floating-point value. A value such as 1.5
        // can place a group between the ones at 1 and 2.
        cv.put("shortcut_order", mOrder);
        return cv;
    }

    public long getId() {
        return mId;
    }

    public String[] getShortcuts() {
        return mShortcuts;
    }

    public double getOrder() {
        return mOrder;
    }
}
