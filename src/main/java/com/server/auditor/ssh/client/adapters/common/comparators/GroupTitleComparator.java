/*
 * Orders groups alphabetically by title, ignoring case, so "alpha" and "Alpha" compare equal; a
 * null title throws.
 */
package com.server.auditor.ssh.client.adapters.common.comparators;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

public class GroupTitleComparator implements Comparator<GroupDBModel> {

    @Override
    public int compare(GroupDBModel lhs, GroupDBModel rhs) {
        String left = lhs.getTitle();
        String right = rhs.getTitle();
        //noinspection ConstantConditions
        return left.compareToIgnoreCase(right);
    }
}
