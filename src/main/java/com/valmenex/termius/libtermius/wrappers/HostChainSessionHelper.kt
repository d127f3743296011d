/*
 * Builds a multi-hop SSH chain one hop at a time: each call opens a port-forwarding session to the
 * first host in the list, tunnels a local port to the next host, and once connected recurses on
 * the rest of the list through that local port. Every hop's session is appended to one
 * HostChainSession kept in the session storage map under the request's session id, so a
 * disconnect, failure or cancel can tear the whole chain down through closeHostChainSession. User
 * prompts such as passphrase, identity or retry re-run the same hop with the same arguments, and
 * results go back through the request's infoReceiver.
 */
package com.valmenex.termius.libtermius.wrappers

import android.os.Bundle

import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController.InfoActivityRequest
import com.valmenex.termius.libtermius.wrappers.options.SshOptions
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.database.models.RuleDBModel
import com.server.auditor.ssh.client.models.ActiveConnection
import com.server.auditor.ssh.client.models.Host
import com.server.auditor.ssh.client.models.Identity
import com.server.auditor.ssh.client.models.connections.ConnectionType
import com.server.auditor.ssh.client.settings2.ConnectionPreferences
import app.terminal.session.state.SessionStateListener

class HostChainSessionHelper : SessionHelper<HostChainSession>() {

    /**
     * Set at the start of every createHostChainSession call, so it holds the options of the most
     * recent request; the failure handler reports through it.
     */
    private lateinit var mSshOptions: SshOptions

    fun createHostChainSession(chain: List<Host>, infoActivityRequest: InfoActivityRequest) {
        createHostChainSession(chain, infoActivityRequest, null)
    }

    fun createHostChainSession(chain: List<Host>, infoActivityRequest: InfoActivityRequest, forwardedPort: Int?) {
        // A call without a hop number starts at hop 1; it appears in the rule label.
        createHostChainSession(chain, infoActivityRequest, forwardedPort, 1)
    }

    fun createHostChainSession(chain: List<Host>, infoActivityRequest: InfoActivityRequest, forwardedPort: Int?, chainNode: Int) {
        mSshOptions = infoActivityRequest.sshOptions

        // An empty list returns without creating a session or sending any result.
        if (!chain.isEmpty()) {
            val entryHost = chain[0]
            // behind a previous hop the host is reached through the local forwarded port
            val currentHost = if (forwardedPort != null) {
                val hostName = if (!entryHost.alias.isNullOrEmpty()) entryHost.alias else entryHost.host
                Host("127.0.0.1", hostName, entryHost.safeSshProperties).also {
                    it.hostId = entryHost.hostId
                }
            } else entryHost
            // On the last hop the tunnel target is the request's own host and connection, so the
            // final bound port leads to the requested server.
            val nextHost = if (chain.size > 1) chain[1] else Host(
                infoActivityRequest.sshOptions.host, infoActivityRequest.sshOptions.connection.alias, infoActivityRequest.sshOptions.connection.safeSshProperties
            )

            val currentHostSshProperties = currentHost.safeSshProperties
            if (forwardedPort != null) {
                // The forwarded port replaces the configured SSH port, so the SSH connection goes
                // through the previous hop's tunnel rather than to the host's real port.
                currentHostSshProperties.port = forwardedPort
            }
            val nextHostSshProperties = nextHost.safeSshProperties

            val localRule = RuleDBModel(
                currentHost.hostId,
                "Local Rule",
                "127.0.0.1",
                0,
                nextHost.host,
                nextHostSshProperties.port,
                "#$chainNode ${currentHost.alias}"
            )

            // Each prompt callback except onCancel restarts this same hop with unchanged arguments
            // instead of moving on.
            val libTermiusResultListener = object : SshOptions.LibTermiusResultListener {

                override fun onSetPassphrase(password: String?) {
                    val clonedConnection = ActiveConnection(currentHost)
                    clonedConnection.safeSshProperties.sshKey?.passphrase = password

                    createHostChainSession(chain, infoActivityRequest, forwardedPort, chainNode)
                }

                // Cancelling closes every hop already opened under this session id, not just the
                // current one.
                override fun onCancel() {
                    SessionManager.getInstance().let {
                        it.closeHostChainSession(infoActivityRequest.sshOptions.sessionId)
                    }
                    val infoResultBundle = Bundle()
                    infoResultBundle.putInt("host_chain_session_id", infoActivityRequest.sshOptions.sessionId)
                    infoActivityRequest.sshOptions?.infoReceiver?.send(9, infoResultBundle)
                }

                override fun onRetry(type: Int?) {
                    createHostChainSession(chain, infoActivityRequest, forwardedPort, chainNode)
                }

                override fun onConnectionTypeSelected(type: ConnectionType, resultOk: Boolean) {}

                // The new identity's SSH properties are written onto chain[0], because the retry
                // rebuilds the current host from chain[0].
                override fun onSetIdentity(identity: Identity) {
                    val updatedHost = getClonedConnection(identity, currentHost)
                    if (chain.isNotEmpty()) {
                        chain[0].setConfig(ConnectionType.ssh, updatedHost.sshProperties)
                    }
                    createHostChainSession(chain, infoActivityRequest, forwardedPort, chainNode)
                }

                override fun onChainConnected(hostId: Int?, type: Int) {}
            }

            currentHost.setConfig(ConnectionType.telnet, null)

            // With no session storage service, no session is created and no result is sent.
            SessionManager.getInstance().mSessionStorageService?.let { ss ->

                val sshOptions = SshOptions(
                    currentHost,
                    libTermiusResultListener,
                    ss.getInfoActivityController(),
                    infoActivityRequest.sshOptions.sessionId,
                    false,
                    false
                ).also {
                    // Stored on the options so the state listener can find and close the whole
                    // chain on disconnect or failure.
                    it.hostChainSessionId = infoActivityRequest.sshOptions.sessionId

                    val pref = ConnectionPreferences(TermiusStorage.getInstance().preferences)

                    it.setKeepAliveInterval(pref.keepAliveInterval)
                    it.setKeepAliveWantReply(pref.keepAliveMaxCount)
                }

                // When validation fails, this hop stops here: no session is added to the chain and
                // nothing is sent to the receiver.
                if (!validateLibTermiusConnection(currentHost, sshOptions)) {
                    return
                }

                // create port forwarding session
                val portForwardingTransport = PortForwardingTransportCreator(
                    sshOptions,
                    localRule
                )
                    .create()
                val portForwardingSession = PortForwardingSession(portForwardingTransport)

                // add to host chain
                SessionManager.getInstance().mSessionStorageService?.mHostChainSessions
                    ?.get(infoActivityRequest.sshOptions.sessionId)
                    ?.also { it.portForwardingSessions.add(portForwardingSession) }
                    ?: run {
                        val currentHostChain = HostChainSession(arrayListOf(portForwardingSession), infoActivityRequest.sshOptions.sessionId)
                        SessionManager.getInstance().mSessionStorageService?.mHostChainSessions?.put(
                            infoActivityRequest.sshOptions.sessionId,
                            currentHostChain
                        )
                    }

                connectPortForwardingSession(
                    sshOptions,
                    portForwardingSession,
                    {
                        // On failure only the session id is sent, with code 9, the same code used
                        // on cancel.
                        val infoResultBundle = Bundle()
                        infoResultBundle.putInt("host_chain_session_id", infoActivityRequest.sshOptions.sessionId)
                        infoActivityRequest.sshOptions?.infoReceiver?.send(9, infoResultBundle)
                    },
                    {
                        // continue with the next hop through the bound port, or report the last port
                        val bindPort = portForwardingTransport.bindPort
                        // For example, with [A, B, C] the second call gets [B, C], A's bound port
                        // and hop 2, and the third gets [C] and hop 3.
                        val nextHosts = chain.drop(1)
                        if (nextHosts.isNotEmpty()) {

                            createHostChainSession(
                                nextHosts,
                                infoActivityRequest,
                                bindPort,
                                chainNode + 1
                            )
                        } else {
                            // After the last hop connects, the receiver gets code 11 with the
                            // session id and the local port that reaches the final target.
                            val infoResultBundle = Bundle()
                            infoResultBundle.putInt("host_chain_session_id", infoActivityRequest.sshOptions.sessionId)
                            infoResultBundle.putInt("host_chain_last_port", bindPort)
                            infoActivityRequest.sshOptions?.infoReceiver?.run {
                                send(
                                    11,
                                    infoResultBundle
                                )
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Registers the state listener before connect so that no state change from the connection is
     * missed; onConnect and onFailed let the caller decide what happens next.
     */
    private fun connectPortForwardingSession(
            sshOptions: SshOptions,
            portForwardingSession: PortForwardingSession,
            onFailed: ((exception: Exception?) -> Unit),
            onConnect: (() -> Unit)
    ) {
        portForwardingSession.setOnSessionStateChangedListener(object : SessionStateListener {
            override fun onPause() {}
            override fun onResume() {}

            // The options are told of success before the next hop starts.
            override fun onConnect() {
                sshOptions.onSuccess()
                onConnect.invoke()
            }
            // Any hop disconnecting closes the entire chain, then clears the chain id from the
            // options and calls unlock on them.
            override fun onDisconnect() {
                println("--- hostChainSession on disconnect")

                val hostChainId = sshOptions.hostChainSessionId
                closeHostChainSession(hostChainId)

                sshOptions.hostChainSessionId = null
                sshOptions.unlock()
            }

            // The chain is closed first, then the caller's failure callback sends its result, then
            // the failure message goes to mSshOptions, the latest request's options.
            override fun onFailed(exception: Exception?) {
                println("--- hostChainSession on failed")

                val hostChainId = sshOptions.hostChainSessionId
                closeHostChainSession(hostChainId)

                onFailed.invoke(exception)

                sshOptions.hostChainSessionId = null
                mSshOptions.onFailed(exception?.message)
            }

            override fun onMetadataUpdate() {}
        })
        portForwardingSession.connect()
    }

    /**
     * An unknown id does nothing.
     */
    fun closeHostChainSession(hostChainSessionId: Int) {
        val hostChainSession = SessionManager.getInstance().mSessionStorageService?.mHostChainSessions?.get(hostChainSessionId, null)
        if (hostChainSession != null) {
            // Iterates over a copy, because disconnecting can fire onDisconnect, which calls back
            // into this method while the loop is running.
            hostChainSession.portForwardingSessions.toList().forEach {
                if (it.isConnected) {
                    it.disconnect()
                }
            }
            // The entry is removed only after every connected hop has been asked to disconnect.
            SessionManager.getInstance().mSessionStorageService?.mHostChainSessions?.remove(hostChainSessionId)
        }
    }

}
