/*
 * Pairs an SSH key from the database with its server id and a fixed set name for a request. It
 * reuses SshKey's database constructor, so null key fields become empty strings.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyChangePasswordModel extends SshKey {
    @Expose
    @SerializedName("set_name")
    private final String mSetName;

    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    public SshKeyChangePasswordModel(SshKeyDBModel mSshKeyDBModel,
                                     long idOnServer) {
        super(mSshKeyDBModel);
        // Every instance carries the same constant literal here, and Gson writes it as set_name.
        mSetName = "sshkeycrypt_set";
        mIdOnServer = idOnServer;
    }
}
