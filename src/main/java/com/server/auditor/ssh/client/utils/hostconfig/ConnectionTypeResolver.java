package com.server.auditor.ssh.client.utils.hostconfig;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

/**
 * Determines group connection type (ssh/telnet/both/none) up to root.
 */
public class ConnectionTypeResolver {

    /**
     * Resolves connection types for given group id.
     *
     * <p>Important:</p>
     * <ul>
     *   <li>ssh and telnet are searched from deep group to root, independently</li>
     *   <li>if while traversing ssh and telnet setups are found both - returns both_ssh_telnet</li>
     *   <li>returns ssh if only ssh is found</li>
     *   <li>returns telnet if only telnet is found</li>
     *   <li>returns none if nothing is found</li>
     * </ul>
     */
    public static ConnectionType resolveConnectionType(Long groupLocalId) {
        DbAdapterAbstract groupDBAdapter =
                AdapterRegistry.getInstance().getGroupDBAdapter();

        // Each flag records whether any group from this one up to the root carries that config;
        // nearer groups do not hide farther ones.
        boolean foundSsh = false;
        boolean foundTelnet = false;

        Long currentGroupId = groupLocalId;
        while (currentGroupId != null) {
            GroupDBModel groupDBModel =
                    (GroupDBModel) groupDBAdapter.getItemByLocalId(currentGroupId);

            if (groupDBModel != null) {
                if (groupDBModel.getSshConfigId() != null) {
                    foundSsh = true;
                }
                if (groupDBModel.getTelnetConfigId() != null) {
                    foundTelnet = true;
                }
                // Both flags only ever turn on, so once both are set no ancestor can change the
                // answer and the walk stops early.
                if (foundSsh && foundTelnet) {
                    return ConnectionType.both_ssh_telnet;
                }
            }

            // A missing group row ends the walk, so a broken parent link is treated as the root.
            currentGroupId = groupDBModel != null ? groupDBModel.getParentGroupId() : null;
        }

        if (foundSsh) return ConnectionType.ssh;
        if (foundTelnet) return ConnectionType.telnet;
        return ConnectionType.none;
    }
}
