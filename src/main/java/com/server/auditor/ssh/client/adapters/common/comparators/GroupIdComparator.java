/*
 * Orders groups by ascending database id; a null id on either side throws a NullPointerException
 * when the Long is compared.
 */
package com.server.auditor.ssh.client.adapters.common.comparators;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

public class GroupIdComparator implements Comparator<GroupDBModel> {
    @Override
    public int compare(GroupDBModel lhs, GroupDBModel rhs) {
        Long left = lhs.getIdInDatabase();
        Long right = rhs.getIdInDatabase();
        return left.compareTo(right);
    }
}
