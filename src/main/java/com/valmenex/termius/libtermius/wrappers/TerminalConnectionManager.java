package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.hostconfig.SshHostConfigMerger;
import com.server.auditor.ssh.client.utils.hostconfig.TelnetHostConfigMerger;

/**
 * Prepares connections for their sessions.
 */
public class TerminalConnectionManager {

    /**
     * Fills the settings a host leaves open from the SSH and telnet configs of its groups.
     */
    public static void mergeGroupConfig(BaseConnection connection) {
        if (connection instanceof Host) {
            SshHostConfigMerger.patchHost((Host) connection);
            TelnetHostConfigMerger.patchHost((Host) connection);
        }
    }
}
