/*
 * Single-method callback handed a GroupDBModel once the group is ready.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public interface GroupCallback {
    void onGroupReady(GroupDBModel group);
}
