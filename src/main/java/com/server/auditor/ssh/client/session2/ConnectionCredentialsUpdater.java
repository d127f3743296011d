/*
 * Static helpers that write changed credentials back to storage. updateIdentity loads the host by
 * the connection's host id, changes or creates the identity in the connection's SSH properties,
 * and saves the host through a HostRepository that uses the sync service helper.
 * updateActiveSessionPassword can also push the changed connection to a live session.
 * updatePassphrase instead edits the SSH key row that the connection points to.
 */
package com.server.auditor.ssh.client.session2;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.errors.ClientException;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.utils.connection.HostRepository;

public class ConnectionCredentialsUpdater {

    public static void updateActiveSessionPassword(Connection connection, int sessionId, String password) {
        // Null goes in the username slot, so only the password changes; the stored host is updated
        // before the live session.
        updateIdentity(connection, null, password);
        // A negative session id, or a connection that is not an ActiveConnection, leaves the
        // running session as it is.
        if (sessionId >= 0 && connection instanceof ActiveConnection) {
            SessionManager.getInstance().updateActiveConnection(sessionId, (ActiveConnection) connection);
        }
    }

    public static void updatePassword(Connection connection, String password) {
        // The string is passed in the username position with a null password, so on an existing
        // identity only the username is replaced.
        updateIdentity(connection, password, null);
    }

    private static void updateIdentity(Connection connection, String username, String password) {
        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        Long hostId = connection.getHostId();

        Host host = hostsDBAdapter.getApplicationModel(hostId);
        ConnectionRemoteProperties connectionRemoteProperties = connection.getSafeSshProperties();
        Identity identity;

        // An existing identity is changed in place, and a null or empty argument keeps its current
        // value.
        if (connectionRemoteProperties.getIdentity() != null) {
            identity = connectionRemoteProperties.getIdentity();
            if (!TextUtils.isEmpty(username)) {
                identity.setUsername(username);
            }
            if (!TextUtils.isEmpty(password)) {
                identity.setPassword(password);
            }
        } else {
            // With no identity yet, one is built from the arguments as given, so either field may
            // be null.
            identity = new Identity(username, password, null, false);
        }

        connectionRemoteProperties.setIdentity(identity);
        // The changed properties are stored as the host's SSH config before the save.
        host.setConfig(ConnectionType.ssh, connectionRemoteProperties);
        HostRepository hostRepository = new HostRepository(AdapterRegistry.getInstance().getSyncServiceHelper());
        // A failed save is only logged to Crashlytics and is not rethrown, so callers cannot tell
        // it failed.
        try {
            hostRepository.updateHost(hostId, host);
        } catch (ClientException e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Sets the passphrase and a status of 1 on the connection's key model, then writes every field
     * of the model to the key row with its local database id.
     */
    public static void updatePassphrase(Connection connection, String passphrase) {
        DbAdapterAbstract sshKeyDBAdapter = AdapterRegistry.getInstance().getSshKeyDBAdapter();
        SshKeyDBModel sshKeyDBModel = connection.getSshProperties().getSshKey();

        sshKeyDBModel.setPassphrase(passphrase);
        sshKeyDBModel.setStatus(1);
        sshKeyDBAdapter.editByLocalId(sshKeyDBModel.getIdInDatabase(), sshKeyDBModel.toContentValues());
    }
}
