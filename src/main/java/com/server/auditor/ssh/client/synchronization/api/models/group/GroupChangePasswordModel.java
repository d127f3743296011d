/*
 * Builds the per-group item sent during a password change: the group's server id, a fixed set name
 * "group_set", the label and shared flag, and, when the group has an SSH config, that config's
 * environment variables. The label, from the base class, and the environment variables are both
 * marked @Encrypted.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

public class GroupChangePasswordModel extends GroupWithoutForeign {
    @SerializedName("id")
    @Expose
    private long mIdOnServer;

    @SerializedName("set_name")
    @Expose
    private final String mSetName;

    @SerializedName("ssh_config")
    @Encrypted
    @Expose
    public SshConfig mSshConfig;

    public GroupChangePasswordModel() {

        // Both constructors set the same value, as the final field requires.
        mSetName = "group_set";
    }

    public GroupChangePasswordModel(String label, boolean isShared, long idOnServer,
           Long sshConfigId) {
        super(label, isShared);
        mSetName = "group_set";

        // Looked up by local id, not by remote id as in GroupBulk. If the id is null or no row is
        // found, mSshConfig stays null.
        if (sshConfigId != null) {
            SshRemoteConfigDBModel sshRemoteConfig = AdapterRegistry.getInstance()
                    .getSshConfigDBAdapter()
                    .getItemByLocalId(sshConfigId);

            if (sshRemoteConfig != null) {
                mSshConfig = new SshConfig(sshRemoteConfig.getEnvironmentVariables());
            }
        }

        mIdOnServer = idOnServer;
    }

    /**
     * Carries only the SSH config's environment variables, under "env_variables".
     */
    public static class SshConfig {
        @Encrypted
        @SerializedName("env_variables")
        @Expose
        public String mEnvVariables;

        public SshConfig(String envVariables) {
            mEnvVariables = envVariables;
        }
    }
}
