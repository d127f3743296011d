/*
 * Base for helpers that prepare connections before a session starts. They clone a connection and
 * attach either a full identity or just its username. They switch a connection's protocol settings
 * between SSH and Telnet with default ports, and check that host, username and key passphrase are
 * present, asking the caller for what is missing through SshOptions callbacks. After changes,
 * notifyConnectionsChanged posts a SessionFlag on the main thread and broadcasts the same
 * send-connections action the activity base sends on stop.
 */
package com.valmenex.termius.libtermius.wrappers

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.valmenex.termius.libtermius.Keygen
import com.valmenex.termius.libtermius.wrappers.options.SshOptions
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.models.Identity
import com.server.auditor.ssh.client.models.connections.Connection
import com.server.auditor.ssh.client.models.connections.ConnectionType
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties
import com.server.auditor.ssh.client.models.properties.SshProperties
import com.server.auditor.ssh.client.models.properties.TelnetProperties
import com.server.auditor.ssh.client.session.model.SessionFlag
import com.server.auditor.ssh.client.utils.EventBusHolder

abstract class SessionHelper<T> {
    /**
     * Edits go to the result of cloneConnection. A visible identity is attached as a whole;
     * otherwise only its username is copied into the clone's existing identity, creating an empty
     * Identity first when there is none, so the clone's other identity fields are kept.
     */
    protected fun getClonedConnection(identity: Identity, connection: Connection): Connection {
        val clonedConnection = connection.cloneConnection()
        if (identity.isVisible) {
            clonedConnection.orCreateSshPropertiesIfNotExist.identity = identity
        } else {
            if (clonedConnection.orCreateSshPropertiesIfNotExist.identity == null) {
                clonedConnection.orCreateSshPropertiesIfNotExist.identity =
                    Identity()
            }
            clonedConnection.orCreateSshPropertiesIfNotExist.identity.username =
                identity.username
        }
        return clonedConnection
    }

    /**
     * Synchronized on the helper instance so concurrent callers don't interleave. The event is
     * queued to the main looper while the broadcast goes out straight away on the calling thread,
     * so receivers may see the broadcast before event bus subscribers get the SessionFlag.
     */
    @Synchronized
    fun notifyConnectionsChanged() {
        Handler(Looper.getMainLooper()).post { EventBusHolder.getEventBus().post(SessionFlag()) };
        val sendConnectionsIntent =
            Intent("action_send_connections")
        TermiusApplication.getTermiusAppContext().sendBroadcast(sendConnectionsIntent)
    }

    /**
     * Sets the type, then clears the other protocol's config. For SSH, new properties get port 22
     * and the mosh flag, while existing ones only get the mosh flag and keep their port. For
     * Telnet, new properties get port 23, existing ones are left as they are, and isMoshEnabled is
     * not used.
     */
    protected fun updateConnectionByType(
        connection: Connection,
        type: ConnectionType,
        isMoshEnabled: Boolean
    ) {
        connection.type = type
        when (type) {
            ConnectionType.ssh -> {
                connection.setConfig(ConnectionType.telnet, null)
                if (connection.sshProperties == null) {
                    val sshProperties = SshProperties()
                    sshProperties.port = 22
                    sshProperties.isUseMosh = isMoshEnabled
                    connection.setConfig(ConnectionType.ssh, sshProperties)
                } else {
                    val sshProperties = connection.sshProperties
                    sshProperties?.isUseMosh = isMoshEnabled
                }
            }
            ConnectionType.telnet -> {
                connection.setConfig(ConnectionType.ssh, null)
                if (connection.telnetProperties == null) {
                    val sshProperties =
                        TelnetProperties()
                    sshProperties.port = 23
                    connection.setConfig(ConnectionType.telnet, sshProperties)
                }
            }
            else -> IllegalArgumentException(
                "Unexpected connection type: It must be ssh or telnet only, but it is:" +
                        " ${type.name}"
            )
        }
    }

    /**
     * Checks run in order and stop at the first failure, so at most one SshOptions callback fires
     * per call, with false returned; true means every check passed.
     */
    protected fun validateLibTermiusConnection(
        connection: Connection,
        sshOptions: SshOptions
    ): Boolean {
        // Trimming makes a host of only spaces, e.g. "  ", count as empty, so it fails with the
        // invalid URI message.
        val checkHost = connection.host?.trim()
        if (checkHost.isNullOrEmpty()) {
            sshOptions.onFailed(TermiusApplication.getTermiusAppContext().getString(R.string.invalid_uri_format))
            return false
        }

        val sshProperties: ConnectionRemoteProperties =
            connection.safeSshProperties
        if (TextUtils.isEmpty(sshProperties.user)) {
            sshOptions.onPromptUsername()
            return false
        }

        val safeSshProperties = connection.safeSshProperties
        val sshKey = safeSshProperties.sshKey
        // A key record with blank private key text skips the passphrase check entirely.
        if (sshKey != null &&
            !TextUtils.isEmpty(sshKey.privateKey)
        ) {
            val keyStringContext =
                sshKey.privateKey
            val plainKey = sshKey.passphrase
            // The passphrase prompt is requested only for an encrypted key whose passphrase is
            // null or empty; an unencrypted key passes with or without one.
            if (Keygen.checkPrivateKeyEncrypted(keyStringContext) && plainKey.isNullOrEmpty()) {
                sshOptions.onPromptPassphrase("Passphrase:")
                return false
            }
        }
        return true
    }
}
