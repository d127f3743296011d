package com.server.auditor.ssh.client.synchronization.api.models.identity;

import h.e.d.y.a;
import h.e.d.y.c;

/**
 * Identity payload for re-uploading after a password change; the set name is serialized with each
 * item.
 */
public class IdentityChangePasswordModel extends IdentityWithoutForeign {

    @a
    @c("set_name")
    private final String mSetName = "identity_set";

    @a
    @c("id")
    private long mIdOnServer;

    /**
     * The remote id is required, since the server entry is identified only by it.
     */
    public IdentityChangePasswordModel(String username, String label, String password, long remoteId, Boolean isShared) {
        super(username, label, password, isShared);
        mIdOnServer = remoteId;
    }

    public IdentityChangePasswordModel() {
    }
}
