package com.server.auditor.ssh.client.synchronization.api.models.group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Puts groups in parent-first order, so that a group's parent is stored before the group.
 */
public class ReorderGroupUtil {

    /**
     * Reorders the list in place. A group whose parent is not in the list counts as a root; groups
     * caught in a parent cycle keep their order at the end.
     */
    public <T extends IParentGroup> void reorderGroupList(List<T> groups) {
        // A null list is left as it is.
        if (groups == null) {
            return;
        }
        // A parent outside the list can never be placed, so its children count as roots instead of
        // waiting forever.
        Set<Long> inList = new HashSet<>();
        for (T group : groups) {
            inList.add(group.currentId());
        }
        List<T> ordered = new ArrayList<>(groups.size());
        Set<Long> placed = new HashSet<>();
        List<T> rest = new ArrayList<>(groups);
        boolean progress = true;
        // Each pass places the groups whose parent is already placed. A pass that places nothing
        // ends the loop, which leaves only cycles. Example: [C, B, A] with C under B and B under A
        // takes three passes and gives [A, B, C].
        while (!rest.isEmpty() && progress) {
            progress = false;
            for (int i = 0; i < rest.size(); i++) {
                T group = rest.get(i);
                Long parent = group.parentGroupId();
                if (parent == null || !inList.contains(parent) || placed.contains(parent)) {
                    ordered.add(group);
                    placed.add(group.currentId());
                    // Step back so the item that moved into slot i is not skipped.
                    rest.remove(i--);
                    progress = true;
                }
            }
        }
        ordered.addAll(rest);
        // The list is cleared and refilled rather than replaced, so the caller's list holds the
        // new order. It must be modifiable.
        groups.clear();
        groups.addAll(ordered);
    }
}
