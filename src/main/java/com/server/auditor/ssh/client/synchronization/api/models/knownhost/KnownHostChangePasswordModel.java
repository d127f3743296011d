package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

import h.e.d.y.a;
import h.e.d.y.c;

/**
 * Known-host payload for re-uploading after a password change; the set name is serialized with
 * each item.
 */
public class KnownHostChangePasswordModel extends KnownHost {

    @a
    @c("set_name")
    private final String mSetName = "knownhost_set";

    @a
    @c("id")
    private long mIdOnServer;

    /**
     * Fields come from the row, but the server id is passed separately.
     */
    public KnownHostChangePasswordModel(KnownHostsDBModel knownHostsDBModel, long idOnServer) {
        super(knownHostsDBModel);
        mIdOnServer = idOnServer;
    }

    public KnownHostChangePasswordModel() {
    }
}
