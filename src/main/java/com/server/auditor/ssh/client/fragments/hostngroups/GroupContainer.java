/*
 * A path list entry that wraps one group model and uses the group view type. Two containers are
 * equal exactly when their group models are equal, and the hash follows the group.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import kotlin.jvm.internal.Intrinsics;

public final class GroupContainer extends PathContainer {

    private final GroupDBModel group;

    public final GroupDBModel getGroup() {
        return this.group;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof GroupContainer) {
                GroupContainer container = (GroupContainer) other;
                // Intrinsics.areEqual compares with equals and tolerates nulls.
                if (Intrinsics.areEqual(this.group, container.group)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        GroupDBModel group = this.group;
        return group != null ? group.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "GroupContainer(group=" + this.group + ")";
    }

    public GroupContainer(GroupDBModel group) {
        // The null marker only selects the public superclass constructor.
        super(ListItemType.Companion.getGroupViewType(), null);
        // Throws on a null group, so after construction the null branch in hashCode is not taken.
        Intrinsics.checkParameterIsNotNull(group, "group");

        this.group = group;
    }
}
