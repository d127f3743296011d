/*
 * Reads last-connection rows through a ContentResolver and maps each row into a
 * LastConnectionDbModel. Both list queries sort by created_at descending, so the newest connection
 * comes first. The resulting models can then be wrapped as UsedHost objects for list display,
 * which keeps that order.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.List;

public class LastConnectionDBAdapter extends DbAdapterAbstract<LastConnectionDbModel> {

    public LastConnectionDBAdapter (ContentResolver contentResolver){
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "last_connection";
    }

    /**
     * This method returns all items ordered by the created_at column, newest first
     * @return - list of all items
     */
    public List<LastConnectionDbModel> getFullItemsList() {
        // Passing null for projection, selection and arguments asks for every column of every row.
        // A null cursor gives an empty list, and rows are read only when moveToFirst finds at
        // least one.
        Cursor cursor = mContentResolver.query(getContentUri(), null, null,null,
                String.format("%s desc", "created_at"));
        List<LastConnectionDbModel> newItemList = new ArrayList<LastConnectionDbModel>();
        if (cursor!=null){
            if (cursor.moveToFirst()) {
                do {
                    LastConnectionDbModel item = createItemFromCursor(cursor);
                    newItemList.add(item);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only after all rows are mapped, and also when the query matched
            // nothing.
            cursor.close();
        }
        return newItemList;
    }

    @Override
    public List<LastConnectionDbModel> getItemList(String whereClause, String[] whereArgs) {
        List<LastConnectionDbModel> result = new ArrayList<LastConnectionDbModel>();
        Cursor cursor = mContentResolver.query(getContentUri(), null, whereClause, whereArgs,
                String.format("%s desc", "created_at"));
        if (cursor!=null){
            if (cursor.moveToFirst()) {
                do {
                    LastConnectionDbModel item = createItemFromCursor(cursor);
                    if (item != null){
                        result.add(item);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Each model is wrapped in input order, so a newest-first list stays newest-first. An empty
     * input gives an empty list.
     */
    public List<UsedHost> getItemsForBaseAdapter(List<LastConnectionDbModel> fullHostsList){
        List<UsedHost> resultHosts = new ArrayList<>();
        for (LastConnectionDbModel host : fullHostsList){
            resultHosts.add(new UsedHost(host));
        }
        return resultHosts;
    }

    @Override
    public LastConnectionDbModel createItemFromCursor(Cursor cursor){
        return new LastConnectionDbModel(cursor);
    }

    @Override
    public LastConnectionDbModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }

    private boolean portsAreEqual(Integer firstPort, Integer secondPort) {
        if (firstPort != null) {
            return firstPort.equals(secondPort);
        } else {
            return (secondPort == null);
        }
    }

}
