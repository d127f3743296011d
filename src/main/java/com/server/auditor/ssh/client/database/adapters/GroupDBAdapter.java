package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.List;

public class GroupDBAdapter extends DbAdapterAbstract<GroupDBModel> {

    public GroupDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "group_t";
    }

    /**
     * The group with its parent group read too (the parent without its own parent).
     */
    @Override
    public GroupDBModel createItemFromCursor(Cursor cursor) {
        GroupDBModel item = new GroupDBModel(cursor);
        // Only one level is read: the parent is built without its own parent, so a chain of groups
        // is not walked.
        if (item.getParentGroupId() != null) {
            Cursor parentCursor = mContentResolver.query(getContentUri(), null, "_id = ?",
                    new String[]{String.valueOf(item.getParentGroupId())}, null);
            if (parentCursor != null) {
                if (parentCursor.moveToFirst()) {
                    item.setParentGroupDBModel(new GroupDBModel(parentCursor));
                }
                parentCursor.close();
            }
        }
        return item;
    }

    /**
     * The cursor comes from the table's API view, which already gives the references as the
     * server's ids.
     */
    @Override
    public GroupDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // Unlike createItemFromCursor, no parent model is attached here.
        return new GroupDBModel(cursor);
    }

    /**
     * The groups directly inside the given group, deleted ones included.
     */
    public List<GroupDBModel> getItemsListByGroupId(long groupId) {
        // Only direct children are returned, and status is not filtered.
        return getItemList("parent_group_id = ?", new String[]{String.valueOf(groupId)});
    }

    /**
     * Whether another group that is not deleted has the same title under the same parent.
     */
    public boolean checkOnRepeatInNotDeletedItems(GroupDBModel group) {
        // In SQL, "= NULL" never matches, so top-level groups need IS NULL.
        String parent = group.getParentGroupId() != null ? "parent_group_id = ?" : "parent_group_id IS NULL";
        String where = "status != ? AND _id != ? AND title = ? AND " + parent;
        // The argument count must match the placeholders, which is why the parent id is added only
        // in the first case.
        String[] args = group.getParentGroupId() != null
                ? new String[]{"2", String.valueOf(group.getIdInDatabase()), group.getTitle(), String.valueOf(group.getParentGroupId())}
                : new String[]{"2", String.valueOf(group.getIdInDatabase()), group.getTitle()};
        // Excluding the group's own _id lets an unchanged title pass when the group is edited.
        return !getItemList(where, args).isEmpty();
    }
}
