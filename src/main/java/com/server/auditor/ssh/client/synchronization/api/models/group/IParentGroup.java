package com.server.auditor.ssh.client.synchronization.api.models.group;

/**
 * A group that names its own id and its parent's, so that groups can be put in parent-first
 * order.
 */
public interface IParentGroup {

    Long currentId();

    /**
     * Null when the group has no parent. The group then counts as a root when reordering.
     */
    Long parentGroupId();
}
