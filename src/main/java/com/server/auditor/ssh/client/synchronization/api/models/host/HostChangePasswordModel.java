/*
 * Builds a host update addressed by its server id that also carries two SSH config settings, the
 * mosh server command and the environment variables, read from the local config store. The
 * constructor passes the host fields to HostWithoutForeign, then looks the config up by local id
 * through the AdapterRegistry singleton, so that registry must be ready before construction. Gson
 * can also fill it through the empty constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.encryption.DecryptionFallbackMode;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.encryption.EncryptedWithFallback;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

public class HostChangePasswordModel extends HostWithoutForeign {

    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    @Encrypted
    @Expose
    @SerializedName("ssh_config")
    public SshConfig mSshConfig;

    /**
     * Fixed "host_set" marker, sent with every instance under "set_name".
     */
    @Expose
    @SerializedName("set_name")
    private final String mSetName = "host_set";

    public HostChangePasswordModel() {
    }

    public HostChangePasswordModel(String address,
                                   String title,
                                   String osName,
                                   String icon,
                                   long remoteHostId,
                                   String interactionDate,
                                   Boolean isLegacyBackspace,
                                   Long sshConfigId,
                                   boolean isShared) {
        super(address, title, osName, icon, interactionDate, isLegacyBackspace, isShared);

        // With no config id, or no row for that id, mSshConfig stays null and only the host fields
        // are sent.
        if (sshConfigId != null) {
            AdapterRegistry registry = AdapterRegistry.getInstance();
            SshRemoteConfigDBModel sshConfig = registry.getSshConfigDBAdapter()
                    .getItemByLocalId(sshConfigId);
            if (sshConfig != null) {
                mSshConfig = new SshConfig(
                        sshConfig.getMoshServerCommand(),
                        sshConfig.getEnvironmentVariables()
                );
            }
        }

        mIdOnServer = remoteHostId;
    }

    public static class SshConfig {

        @EncryptedWithFallback(decryptionFallback = DecryptionFallbackMode.UNCHANGED)
        @SerializedName("mosh_server_command")
        public String mMoshServerCommand;

        @Encrypted
        @SerializedName("env_variables")
        public String mEnvVariables;

        public SshConfig(String moshServerCommand, String environmentVariables) {
            mMoshServerCommand = moshServerCommand;
            mEnvVariables = environmentVariables;
        }
    }

}
