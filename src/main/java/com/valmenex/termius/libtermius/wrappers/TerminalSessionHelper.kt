/*
 * Builds, connects, tracks and tears down terminal sessions for local shell, SSH, Mosh and Telnet
 * connections. Each session is keyed by an integer id in the storage service that SessionManager
 * holds. createTerminalSession picks a transport creator by connection type, a create helper wraps
 * it in a TerminalSessionCreator, and connectLibTermiusTerminalSession attaches listeners and then
 * connects. Mosh first runs a server command over an exec session, parses the reply, and builds
 * its session on the main thread. Prompt callbacks rebuild the connection and re-enter
 * createTerminalSession, while teardown runs through disconnectTerminalSession,
 * removeTerminalSession and deleteTerminalSession.
 */
package com.valmenex.termius.libtermius.wrappers

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Pair
import com.crashlytics.android.Crashlytics
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport
import com.valmenex.terminal.transport.ssh.callbacks.ErrorListener
import com.valmenex.terminal.transport.ssh.callbacks.ResultListener
import com.valmenex.terminal.utils.LogFormatter
import com.valmenex.termius.libtermius.Keygen
import com.valmenex.termius.libtermius.ProxyOptions
import com.valmenex.termius.libtermius.PtyOptions
import com.valmenex.termius.libtermius.SshAgentPromptRequest
import com.valmenex.termius.libtermius.wrappers.arch.StartMoshExecCommand
import com.valmenex.termius.libtermius.wrappers.options.AgentOptions
import com.valmenex.termius.libtermius.wrappers.options.SshOptions
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AdapterRegistry
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.database.models.HostDBModel
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel
import com.server.auditor.ssh.client.history.ConnectionStatus
import com.server.auditor.ssh.client.history.HistoryUpdatedEvent
import com.server.auditor.ssh.client.models.ActiveConnection
import com.server.auditor.ssh.client.models.BaseConnection
import com.server.auditor.ssh.client.models.Identity
import com.server.auditor.ssh.client.models.connections.Connection
import com.server.auditor.ssh.client.models.connections.ConnectionType
import com.server.auditor.ssh.client.models.properties.LocalProperties
import com.server.auditor.ssh.client.models.properties.SshProperties
import com.server.auditor.ssh.client.models.proxy.ProxyType
import com.server.auditor.ssh.client.icons.OsIconFactory
import com.server.auditor.ssh.client.icons.os.OsModelType
import com.server.auditor.ssh.client.session2.SessionListener
import com.server.auditor.ssh.client.session.model.ConnectionRecord
import com.server.auditor.ssh.client.session.model.IndexedSession
import com.server.auditor.ssh.client.session.model.SessionFlag
import com.server.auditor.ssh.client.session.model.SessionLabel
import com.server.auditor.ssh.client.session.store.ConnectionHolder
import com.server.auditor.ssh.client.session.notification.NotificationType
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionSaveTask
import com.server.auditor.ssh.client.session.creation.SessionCreator
import com.server.auditor.ssh.client.session.terminal.TerminalSessionCreator
import com.server.auditor.ssh.client.session.local.LocalSessionCreator
import com.server.auditor.ssh.client.session.mosh.MoshSessionCreator
import com.server.auditor.ssh.client.session.mosh.ParametrizedMoshSessionCreator
import com.server.auditor.ssh.client.session.telnet.TelnetSessionFactory
import com.server.auditor.ssh.client.settings2.TerminalSettings
import com.server.auditor.ssh.client.utils.EventBusHolder
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.settings.AttributeFactory
import app.terminal.session.TerminalSession
import app.terminal.session.state.SessionStateListener
import app.terminal.session.base.BaseSession
import app.terminal.session.SessionType
import app.terminal.session2.LogCollector
import app.terminal.session2.TerminalSession as SessionTransport
import app.terminal.model.TerminalType
import app.terminal.model.TransportType
import timber.log.Timber

/**
 * Keeps no session state of its own: every method reads or changes the terminal-session map of
 * SessionManager's storage service, and it skips its work when that service is null.
 */
class TerminalSessionHelper : SessionHelper<ConnectionHolder>() {

    /**
     * Shared trace buffer for connect and delete races. Being lateinit, it must be set through
     * setSessionsRaceLogger before any session reaches onConnect or deleteTerminalSession, or the
     * first append throws UninitializedPropertyAccessException.
     */
    private lateinit var sessionsRaceLogger: StringBuilder

    private var lastConnectionId = -1

    /**
     * Stores the caller's buffer as given, so the caller can read the trace lines appended by the
     * connect listener and deleteTerminalSession.
     */
    fun setSessionsRaceLogger(sessionsRaceLogger: StringBuilder) {
        this.sessionsRaceLogger = sessionsRaceLogger
    }

    /**
     * Posts a history row built from the active connection through the history API adapter, then
     * commits storage so the row persists. Called on a successful connect for ssh, local and
     * telnet connections, and on every reported failure that still has an active connection.
     */
    internal fun createHistoryRecord(activeConnection: ActiveConnection) {
        val adapterRegistry = AdapterRegistry.getInstance()
        adapterRegistry.historyApiAdapter.postItem(LastConnectionDbModel(activeConnection))
        TermiusStorage.getInstance().commitChanges()
    }

    /**
     * Second Mosh stage, posted to the main looper by execStartMoshServer once the server reply
     * yields a port and key. It takes the same build, fail and connect steps as
     * createSshShellTerminalSession, except that the exception goes to Timber.
     */
    internal fun createMoshTerminalSession(
        sessionCreator: SessionCreator<SessionTransport>,
        id: Int,
        parameters: TerminalSettings,
        connection: Connection,
        options: SshOptions,
        onSessionCreatedListener: SessionListener,
        isShowConnectionLogs: Boolean
    ) {
        // Rows, columns, pixel size and color scheme come straight from the settings, and the int
        // id is widened to Long for the creator.
        val terminalSessionCreator = TerminalSessionCreator(
            id.toLong(),
            SessionManager.getInstance().mSessionStorageService,
            parameters.rows,
            parameters.columns,
            parameters.screenWidth,
            parameters.screenHeight,
            AttributeFactory.createEmulationConfig(parameters.colorScheme),
            sessionCreator
        )
        // The connection charset is what gets passed to setSessionName. TextUtils.isEmpty treats
        // null and "" alike, so both fall back to UTF-8.
        terminalSessionCreator.setSessionName(if (TextUtils.isEmpty(connection.charset)) "UTF-8" else connection.charset)
        // The emulation name is lowercased before the lookup, so "XTERM" and "xterm" resolve to
        // the same TerminalType.
        terminalSessionCreator.setSessionType(TerminalType.fromValue(parameters.emulation.toLowerCase()))
        // The history size is taken from backBufferSize, and the same value is passed in the other
        // creators in this file.
        terminalSessionCreator.setHistorySize(parameters.backBufferSize)
        terminalSessionCreator.setPersistent(true)
        // create may throw. The session stays null in that case, and the check below then skips
        // connecting.
        var terminalSession: TerminalSession? = null
        try {
            terminalSession = terminalSessionCreator.create()
        } catch (e: Exception) {
            Timber.e(e)
            // Only ssh-typed connections report the failure text through the options. The listener
            // always gets the failure, with code 0.
            if (connection.type === ConnectionType.ssh) {
                options.onFailed(
                    TermiusApplication.getTermiusAppContext()
                        .getString(R.string.failed_on_create_terminal_session)
                )
            }
            onSessionCreatedListener.onSessionConnectFailed(0)
            Crashlytics.logException(e)
        }
        // Connect only a session that was built. On failure the listener has already been told
        // above.
        if (terminalSession != null) {
            connectLibTermiusTerminalSession(
                parameters, id, onSessionCreatedListener, isShowConnectionLogs, options, terminalSession
            )
        }
    }

    /**
     * Build-and-connect path for local, Telnet and plain SSH connections and for the fallback
     * branch. The fallback branch passes a null creator, which reaches TerminalSessionCreator
     * unchanged.
     */
    private fun createSshShellTerminalSession(
        sessionCreator: SessionCreator<SessionTransport>?,
        id: Int,
        parameters: TerminalSettings,
        connection: Connection,
        options: SshOptions,
        onSessionCreatedListener: SessionListener,
        isShowConnectionLogs: Boolean
    ) {
        val terminalSessionCreator = TerminalSessionCreator(
            id.toLong(),
            SessionManager.getInstance().mSessionStorageService,
            parameters.rows,
            parameters.columns,
            parameters.screenWidth,
            parameters.screenHeight,
            AttributeFactory.createEmulationConfig(parameters.colorScheme),
            sessionCreator
        )
        terminalSessionCreator.setSessionName(if (TextUtils.isEmpty(connection.charset)) "UTF-8" else connection.charset)
        terminalSessionCreator.setSessionType(TerminalType.fromValue(parameters.emulation.toLowerCase()))
        terminalSessionCreator.setHistorySize(parameters.backBufferSize)
        terminalSessionCreator.setPersistent(true)
        // As in the Mosh variant, a throwing create leaves this null and skips the connect below.
        var terminalSession: TerminalSession? = null
        try {
            terminalSession = terminalSessionCreator.create()
        } catch (e: Exception) {
            e.printStackTrace()
            if (connection.type === ConnectionType.ssh) {
                options.onFailed(
                    TermiusApplication.getTermiusAppContext()
                        .getString(R.string.failed_on_create_terminal_session)
                )
            }
            onSessionCreatedListener.onSessionConnectFailed(0)
            Crashlytics.logException(e)
        }
        if (terminalSession != null) {
            connectLibTermiusTerminalSession(
                parameters, id, onSessionCreatedListener, isShowConnectionLogs, options, terminalSession
            )
        }
    }

    /**
     * Attaches optional log forwarding and the session state listener, and only then calls
     * connect. All later progress for this id (success, failure, disconnect, metadata) arrives
     * through the listener set here.
     */
    private fun connectLibTermiusTerminalSession(
        parameters: TerminalSettings,
        id: Int,
        onSessionCreatedListener: SessionListener,
        isShowConnectionLogs: Boolean,
        options: SshOptions, terminalSession: TerminalSession
    ) {
        // Log forwarding is installed only when connection logs are shown. Each line's text
        // becomes a SessionLabel event.
        if (isShowConnectionLogs) {
            terminalSession.sessionLogger.setListener(object : LogCollector.OnLogLineListener {
                override fun onLogLineReceived(logLine: Pair<Int, String>) {
                    // The event is posted on the main looper, so subscribers get it on the UI
                    // thread whatever thread the logger calls from.
                    Handler(Looper.getMainLooper()).post {
                        EventBusHolder.getEventBus()
                            .post(SessionLabel(logLine.second))
                    }
                }
            })
        }
        // The scroll offset starts at the back buffer size, the same value used as the history
        // size on the creator.
        terminalSession.getEmulator().setScrollOffset(parameters.backBufferSize)
        terminalSession.setOnSessionStateChangedListener(object : SessionStateListener {
            // Pause and resume post the same argument-less event. The paused flag is set first, so
            // it already holds the new state when the event goes out.
            override fun onPause() {
                terminalSession.setPaused(true)
                EventBusHolder.getEventBus().post(MoshClientSessionTransport.OnPauseResumeMoshEvent())
            }

            override fun onResume() {
                terminalSession.setPaused(false)
                EventBusHolder.getEventBus().post(MoshClientSessionTransport.OnPauseResumeMoshEvent())
            }

            // Metadata handling is skipped entirely for Mosh connections. The OS model on the
            // active connection is updated for any other transport, Telnet included.
            override fun onMetadataUpdate() {
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)

                if (activeConnection != null) {
                    val safeSshProperties = activeConnection.safeSshProperties
                    if (!safeSshProperties.isUseMosh) {
                        activeConnection.osModelType = OsIconFactory.toOsModelType(terminalSession.getOSType())

                        // Notification refresh, host update and history capture run only for
                        // transports other than Telnet and MOSH.
                        if (terminalSession.getTransportType() != TransportType.Telnet &&
                            terminalSession.getTransportType() != TransportType.MOSH
                        ) {
                            val osType = terminalSession.getOSType()

                            // The notification with the detected OS icon is refreshed only while
                            // the session is still connected.
                            if (terminalSession.isConnected()) {
                                SessionManager.getInstance().mSessionStorageService
                                    ?.mNotificationHelper
                                    ?.showTerminalNotification(
                                        activeConnection,
                                        id.toLong(), OsIconFactory.toOsModelType(osType)
                                    )
                            }

                            // For a saved host, the detected OS is written to its database row and
                            // pushed through the API adapter. If the row is missing, the elvis
                            // return leaves onMetadataUpdate altogether, so the history commands
                            // below are not stored on that call.
                            if (activeConnection.hostId != null) {
                                val adapterRegistry = AdapterRegistry.getInstance()
                                val hostsDBAdapter = adapterRegistry.hostsDBAdapter
                                val hostDBModel =
                                    hostsDBAdapter.getItemByLocalId(activeConnection.hostId) as HostDBModel?
                                        ?: return

                                hostDBModel.osModelType = OsIconFactory.toOsModelType(
                                    terminalSession.getOSType(
                                    )
                                )
                                val adapterRegistry1 = AdapterRegistry.getInstance()
                                val hostsApiAdapter = adapterRegistry1.hostsApiAdapter
                                hostsApiAdapter.putItem(hostDBModel)
                            }

                            // History commands are read twice: once stored on the connection, and
                            // once handed to CompletionSaveTask on a new thread, so saving does
                            // not block the callback's thread.
                            activeConnection.historyCommands = (terminalSession.getHistoryCommands())
                            Thread(CompletionSaveTask(terminalSession.getHistoryCommands())).start()
                        }
                    }
                }
            }

            // Marks the connection as a success and registers a one-shot connect listener on the
            // options. That listener does the notification, the session registration and the event
            // posts when the options fire it.
            override fun onConnect() {
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)
                if (activeConnection != null) {
                    activeConnection.connectionStatus = ConnectionStatus.success
                    options.setConnectListener(object : SshOptions.LibTermiusConnectListener {
                        override fun onConnect() {
                            // The listener clears itself before anything else, so the options no
                            // longer hold it for a later call.
                            options.setConnectListener(null)
                            // The session may already be gone if it was disconnected meanwhile
                            if (SessionManager.getInstance().getTerminalSession(id) == null) {
                                Timber.e("DisconnectRace useless onConnect call")
                                return
                            }
                            // Trace line for race analysis, written only after the session is
                            // confirmed to still exist.
                            LogFormatter.appendLogLine(
                                sessionsRaceLogger, TAG,
                                String.format("onConnect session id %d", id)
                            )
                            // Icon choice for the notification. A saved host with a database row
                            // uses its stored OS model, and a local connection uses Android. A
                            // saved non-local host without a row gets no notification here.
                            if (activeConnection.hostId != null) {
                                val adapterRegistry = AdapterRegistry.getInstance()
                                val hostsDBAdapter = adapterRegistry.hostsDBAdapter
                                val hostDBModel =
                                    hostsDBAdapter.getItemByLocalId(activeConnection.hostId) as HostDBModel?
                                if (terminalSession.isConnected() && hostDBModel != null) {
                                    SessionManager.getInstance().mSessionStorageService
                                        ?.mNotificationHelper
                                        ?.showTerminalNotification(
                                            activeConnection,
                                            id.toLong(), hostDBModel.osModelType
                                        )
                                } else if (terminalSession.isConnected() && activeConnection.type === ConnectionType.local) {
                                    SessionManager.getInstance().mSessionStorageService
                                        ?.mNotificationHelper
                                        ?.showTerminalNotification(
                                            activeConnection,
                                            id.toLong(), OsModelType.android
                                        )
                                }
                            } else if (terminalSession.isConnected() && activeConnection.type === ConnectionType.local) {
                                SessionManager.getInstance().mSessionStorageService
                                    ?.mNotificationHelper
                                    ?.showTerminalNotification(
                                        activeConnection,
                                        id.toLong(), OsModelType.android
                                    )
                            }
                            // The listener hears about the connection only after the notification
                            // step. SessionFlag and the ConnectionRecord carrying this id follow,
                            // in that order.
                            onSessionCreatedListener.onSessionConnected(terminalSession)
                            LogFormatter.appendLogLine(
                                sessionsRaceLogger, TAG,
                                String.format("after start session id %d", id)
                            )
                            EventBusHolder.getEventBus().post(SessionFlag())
                            EventBusHolder.getEventBus().post(
                                ConnectionRecord(
                                    SessionType.Terminal,
                                    activeConnection,
                                    terminalSession, id
                                )
                            )
                        }

                    })
                    // Only these three types report success to the options and write a history
                    // record. The startup snippet below runs for every type.
                    if (activeConnection.type === ConnectionType.ssh || activeConnection.type === ConnectionType.local || activeConnection.type === ConnectionType.telnet) {
                        options.onSuccess()
                        createHistoryRecord(activeConnection)
                    }
                    // The host's startup snippet, or the one a snippet run sets, runs in the new shell.
                    activeConnection.safeSshProperties.startupSnippet?.let { terminalSession.sendText(it.script + "\n") }
                }
            }

            // The session logger's full text becomes the failure message for the options and the
            // stored error message, so the user sees the transport's own log. The entry is then
            // removed with a notification update, and the listener gets code 0.
            override fun onFailed(e: Exception) {
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)
                if (activeConnection != null) {
                    if (activeConnection.type === ConnectionType.ssh || activeConnection.type === ConnectionType.local || activeConnection.type === ConnectionType.telnet) {
                        options.onFailed(terminalSession.getSessionLogger().getText())
                    }
                    activeConnection.connectionStatus = ConnectionStatus.failed
                    activeConnection.errorMessage = terminalSession.getSessionLogger().getText()
                    createHistoryRecord(activeConnection)
                }
                removeTerminalSession(id, true)
                onSessionCreatedListener.onSessionConnectFailed(0)
            }

            // The listener is told first, while the map entry still exists. The active connection
            // is fetched before the removal and used after it.
            override fun onDisconnect() {
                onSessionCreatedListener.onSessionDisconnected(terminalSession)
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)
                removeTerminalSession(id, true)
                // A session reached through a host chain also closes the chain session whose id
                // was stored by onChainConnected.
                if (activeConnection != null && activeConnection.safeSshProperties.hostChainSessionId != null) {
                    SessionManager.getInstance()
                        .closeHostChainSession(activeConnection.safeSshProperties.hostChainSessionId)
                }
                // A disconnect while the status is still connecting is reported to the options as
                // a user cancel. A session that already reached success reports nothing here.
                if (activeConnection != null && activeConnection.connectionStatus == ConnectionStatus.connecting) {
                    options.onFailed("Canceled by user")
                }
            }
        })
        // Connect comes last, after every listener above is attached.
        terminalSession.connect()
    }

    /**
     * Lowest-level removal. It deletes the map entry, writes a trace line, and sets the closed
     * notification only when asked. notifyConnectionsChanged runs even when the storage service is
     * null.
     */
    private fun deleteTerminalSession(id: Int, needNotify: Boolean) {
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService

        if (sessionStorageService != null) {
            sessionStorageService.mTerminalSessions.delete(id)
            LogFormatter.appendLogLine(
                sessionsRaceLogger, TAG,
                String.format(
                    "delete session id %d in %s", id,
                    SessionManager.getInstance().sessionStorageServiceString
                )
            )
            if (needNotify) {
                sessionStorageService.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED)
            }
        }

        notifyConnectionsChanged()
    }

    /**
     * First Mosh stage. It runs the mosh server command over an exec session under this id, parses
     * the single reply, and on success posts createMoshTerminalSession with the host, port and
     * key.
     */
    private fun execStartMoshServer(
        connection: Connection, parameters: TerminalSettings, id: Int,
        onSessionCreatedListener: SessionListener, isShowConnectionLogs: Boolean, sshOptions: SshOptions
    ) {
        // A null or empty custom command falls back to MOSH_SERVER_COMMAND_DEFAULT.
        val mMoshServerCommand = if (!TextUtils.isEmpty(connection.safeSshProperties.moshServerCommand))
            connection.safeSshProperties.moshServerCommand
        else
            MOSH_SERVER_COMMAND_DEFAULT

        val command = StartMoshExecCommand(mMoshServerCommand, true,
            ResultListener { result ->
                if (!TextUtils.isEmpty(result)) {
                    // The reply is trimmed and split on runs of whitespace, and trailing empty
                    // tokens are dropped. Example: "MOSH CONNECT 60001 " followed by a key gives
                    // four tokens, with the port at index 2 and the key at index 3.
                    val separated = result.trim { it <= ' ' }.split("\\s+".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Requires exactly four tokens starting with MOSH and CONNECT. Any other
                    // output in the same reply, such as extra lines, changes the token count and
                    // fails this check.
                    if (separated.size == 4 && (separated[0] == "MOSH" && separated[1] == "CONNECT")
                    ) {
                        val mMoshPort = separated[2]
                        val mMoshKey = separated[3]
                        Timber.d("---Rowan: Mosh port: $mMoshPort")
                        // The port must be all digits and the key exactly 22 characters. Only this
                        // path returns true; every other path falls through to the failure
                        // handling below.
                        if (TextUtils.isDigitsOnly(mMoshPort) && mMoshKey.length == 22) {
                            // Building the Mosh session is posted to the main looper, so it runs
                            // on the UI thread rather than inside the result callback.
                            Handler(Looper.getMainLooper()).post {
                                createMoshTerminalSession(
                                    ParametrizedMoshSessionCreator(
                                        connection.host,
                                        mMoshPort, mMoshKey
                                    ), id, parameters, connection, sshOptions, onSessionCreatedListener,
                                    isShowConnectionLogs
                                )
                            }
                            return@ResultListener true
                        }
                    }
                }
                // Failure path for a null, empty or malformed reply. The entry is removed without
                // updating the notification, the raw reply is appended to the error text, and
                // false is returned.
                removeTerminalSession(id, false)
                sshOptions.onFailed(
                    AdapterRegistry.getInstance().resources.getString(R.string.mosh_server_error) +
                            "\n\nRaw response:\n$result"
                )
                false
            },
            ErrorListener { type, code, message ->
                if (type == 2) {
                    // Reached only for error type 2. Other error types leave the entry in place
                    // and report nothing here.
                    removeTerminalSession(id, false)
                    sshOptions.onFailed("$message\n\nError type: $type\nError code: $code")
                }
            }
        )

        val moshSessionCreator = MoshSessionCreator()
        val terminalSessionCreator = TerminalSessionCreator(
            id.toLong(),
            SessionManager.getInstance().mSessionStorageService,
            parameters.rows,
            parameters.columns,
            parameters.screenWidth,
            parameters.screenHeight,
            AttributeFactory.createEmulationConfig(parameters.colorScheme),
            moshSessionCreator
        )
        terminalSessionCreator.setSessionType(TerminalType.fromValue(parameters.emulation.toLowerCase()))
        terminalSessionCreator.setHistorySize(parameters.backBufferSize)
        try {
            terminalSessionCreator.create()
        } catch (ignored: Exception) {
        }
        // The exec session reuses this id. Only its connect failure is forwarded to the caller's
        // listener. Its connect and disconnect are only logged, because the caller's listener is
        // handed to the Mosh session built later.
        SessionManager.getInstance().execSessionHelper.createExecSession(
            connection, command,
            id, object : SessionListener {
                override fun onSessionConnectFailed(i: Int) {
                    Timber.d("Void onSessionConnectFailed $i")
                    onSessionCreatedListener.onSessionConnectFailed(i)
                }

                override fun onSessionConnected(session: BaseSession<*>?) {
                    Timber.d("Void onSessionConnected $session")
                }

                override fun onSessionDisconnected(session: BaseSession<*>?) {
                    Timber.d("Void onSessionDisconnected")
                }
            }, parameters, isShowConnectionLogs
        )
    }

    /**
     * Parses the JSON object stored in environmentVariables into a string map. Null or blank input
     * makes Gson return null, which becomes an empty map. Malformed JSON is logged to Crashlytics
     * and also gives an empty map. Example: {"LANG":"C"} gives one entry.
     */
    private fun getEnvVariablesMap(properties: SshProperties): Map<String, String> {
        // The anonymous TypeToken subclass keeps the generic arguments, so Gson builds a
        // Map<String, String> rather than a raw map.
        val type = object : TypeToken<Map<String, String>>() {

        }.type

        return try {
            val environmentVariables = Gson().fromJson<Map<String, String>>(properties.environmentVariables, type)
            environmentVariables ?: HashMap()
        } catch (t: Throwable) {
            Crashlytics.logException(t)
            HashMap()
        }
    }

    /**
     * Disconnects every session whose connection is neither local nor Mosh. Local shells, Mosh
     * sessions and entries without an active connection stay open. Any exception is printed and
     * swallowed.
     */
    fun closeAllRemoteTerminalSessions() {
        try {
            val sessionStorageService = SessionManager.getInstance().mSessionStorageService

            if (sessionStorageService == null || sessionStorageService.mTerminalSessions.size() == 0) {
                return
            }

            // Capacity is the current map size, so the list never needs to grow while the loop
            // runs.
            val forRemove = ArrayList<Int>(sessionStorageService.mTerminalSessions.size())
            var i = 0
            val length = sessionStorageService.mTerminalSessions.size()
            while (i < length) {
                val sshSessionId = sessionStorageService.mTerminalSessions.keyAt(i)
                val sshSessionHolder = sessionStorageService.mTerminalSessions.get(sshSessionId)
                val activeConnection = sshSessionHolder.activeConnection
                if (activeConnection != null
                    && activeConnection.type !== ConnectionType.local
                    && !activeConnection.safeSshProperties.isUseMosh
                ) {
                    // disconnectTerminalSession runs asynchronously in a coroutine and removes the
                    // entry itself, so it is started only after this loop.
                    forRemove.add(sshSessionId)
                }
                ++i
            }

            for (removeId in forRemove) {
                disconnectTerminalSession(removeId, true)
            }

            // These run at once, before the launched disconnects finish, so the notification and
            // listeners update without waiting for them.
            sessionStorageService.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED)
            notifyConnectionsChanged()
            EventBusHolder.getEventBus().post(HistoryUpdatedEvent())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Entry point for opening a terminal. It builds SshOptions, strips pro-only features when pro
     * mode is off, and branches on connection type. Prompt answers from the result listener call
     * this method again, so one connection attempt can pass through here several times.
     */
    fun createTerminalSession(
        connection: Connection,
        parameters: TerminalSettings,
        id: Int, onSessionCreatedListener: SessionListener,
        isShowConnectionLogs: Boolean, isOnlySnippet: Boolean
    ) {
        // Answers to the prompts that SshOptions raises. Each answer either re-enters
        // createTerminalSession or falls back to onCancel when the storage service is gone.
        val resultListener = object : SshOptions.LibTermiusResultListener {
            // Applies the chosen identity to a copy of the connection, stores the copy under the
            // same id, and retries with it.
            override fun onSetIdentity(identity: Identity) {
                val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                if (sessionStorageService != null) {
                    val newConnection =
                        ActiveConnection(getClonedConnection(identity, connection))
                    sessionStorageService.updateActiveConnection(id, newConnection)
                    createTerminalSession(
                        newConnection,
                        parameters, id, onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet
                    )
                    return
                }
                onCancel()
            }

            // Retries under a freshly allocated id, handing over the id to drop. The original
            // connection object is reused unchanged.
            override fun onRetry(sessionIdToRemove: Int?) {
                val sessionId = SessionManager.getInstance()
                    .allocateNextTerminalSessionId(sessionIdToRemove, connection)
                createTerminalSession(
                    connection, parameters, sessionId,
                    onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet
                )
            }

            // The passphrase is set on the cloned key. A connection without an SSH key cancels,
            // because the passphrase has nowhere to go.
            override fun onSetPassphrase(passphrase: String) {
                val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                if (sessionStorageService != null) {
                    val newConnection = ActiveConnection(
                        connection.cloneConnection()
                    )
                    val key = newConnection.safeSshProperties.sshKey
                    if (key != null) {
                        key.passphrase = passphrase
                        sessionStorageService.updateActiveConnection(id, newConnection)
                        createTerminalSession(
                            newConnection, parameters, id,
                            onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet
                        )
                        return
                    }
                    onCancel()
                    return
                }
                onCancel()
            }

            // Unlike the other answers, this updates the connection in place rather than a clone.
            // The cast throws if the connection is not an ActiveConnection.
            override fun onConnectionTypeSelected(
                connectionType: ConnectionType,
                rememberAction: Boolean
            ) {
                val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                if (sessionStorageService != null) {
                    updateConnectionByType(connection, connectionType, rememberAction)
                    sessionStorageService.updateActiveConnection(id, connection as ActiveConnection)
                    createTerminalSession(
                        connection,
                        parameters, id, onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet
                    )
                    return
                }
                onCancel()
            }

            override fun onChainConnected(hostChainSessionId: Int?, port: Int) {
                val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                if (sessionStorageService != null) {
                    val newConnection = ActiveConnection(
                        connection.cloneConnection()
                    )
                    newConnection.safeSshProperties.hostChainSessionId = hostChainSessionId
                    newConnection.host = "127.0.0.1"
                    newConnection.safeSshProperties.port = port
                    sessionStorageService.updateActiveConnection(id, newConnection)
                    createTerminalSession(
                        newConnection, parameters, id,
                        onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet
                    )
                    return
                }
                onCancel()
            }

            // Marks the connection canceled when it exists, reports failure with code 0, then
            // starts an asynchronous disconnect with a notification update and posts a history
            // event.
            override fun onCancel() {
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)
                if (activeConnection != null) {
                    activeConnection.connectionStatus = ConnectionStatus.canceled
                }
                onSessionCreatedListener.onSessionConnectFailed(0)
                disconnectTerminalSession(id, true)
                EventBusHolder.getEventBus().post(HistoryUpdatedEvent())
            }
        }
        // Without a storage service nothing happens: no options are built and the listener is
        // never called.
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
        if (sessionStorageService != null) {
            val options = SshOptions(
                connection, resultListener,
                sessionStorageService.mInfoActivityController,
                id, true, isShowConnectionLogs
            )
            options.setKeepAliveInterval(parameters.keepAliveInterval)
            options.setKeepAliveWantReply(parameters.keepAliveMaxCount)
            // Without pro mode, agent forwarding and the proxy are cleared on the passed
            // connection object itself. Retries that reuse the same object see them already
            // cleared.
            if (!TermiusStorage.getInstance().isProModeActive) {
                connection.safeSshProperties.setUseAgentForwarding(false)
                connection.safeSshProperties.proxy = null
            }
            if (isShowConnectionLogs) {
                options.showConnectionLogs()
            }
            when (connection.type) {
                ConnectionType.local -> {
                    // A local shell defaults to /system/bin/sh when the connection has no local
                    // properties.
                    val properties = connection.localProperties ?: LocalProperties("/system/bin/sh")
                    val sessionCreator = LocalSessionCreator(properties.localPath)
                    AnalyticsTracker.getInstance().trackConnectionAttempt(connection, "Local")
                    createSshShellTerminalSession(
                        sessionCreator, id, parameters, connection, options,
                        onSessionCreatedListener, isShowConnectionLogs
                    )
                }

                // A missing, none or dual type prompts the user, and onConnectionTypeSelected
                // re-enters with the chosen type.
                null, ConnectionType.none, ConnectionType.both_ssh_telnet -> options.onPromptConnectionType()
                ConnectionType.ssh -> {
                    // A failed validation stops here. Any reporting goes through the options
                    // passed in.
                    if (!validateLibTermiusConnection(connection, options))
                        return
                    val mSshProperties = connection.safeSshProperties
                    // Analytics label in priority order: Snippet, then Mosh, then PortForwarding
                    // (a null flag counts as false), else SSH.
                    val connectionType: String =
                        if (isOnlySnippet)
                            "Snippet"
                        else when {
                            mSshProperties.isUseMosh -> "Mosh"
                            mSshProperties.isIsPortForwarding() ?: false -> "PortForwarding"
                            else -> "SSH"
                        }

                    // The proxy host, port and optional identity are copied into ProxyOptions.
                    if (mSshProperties.proxy != null) {
                        val lbProxyOptions = ProxyOptions()
                        lbProxyOptions.host = mSshProperties.proxy.host
                        lbProxyOptions.port = mSshProperties.proxy.port

                        if (mSshProperties.proxy.identity != null) {
                            lbProxyOptions.username =
                                mSshProperties.proxy.identity.username
                            lbProxyOptions.password =
                                mSshProperties.proxy.identity.password
                        }
                        // Type codes: http and a null type map to 1, socks4 to 2, socks to 3.
                        lbProxyOptions.type = when (mSshProperties.proxy.type) {
                            ProxyType.http, null -> 1
                            ProxyType.socks4 -> 2
                            ProxyType.socks -> 3
                        }
                        options.setProxyOptions(lbProxyOptions)
                    }

                    // Mosh leaves after starting the server command, so the shell creator, agent
                    // forwarding and host chain steps below never run for it.
                    if (mSshProperties.isUseMosh) {
                        execStartMoshServer(
                            connection, parameters, id,
                            onSessionCreatedListener, isShowConnectionLogs, options
                        )
                        AnalyticsTracker.getInstance()
                            .trackConnectionAttempt(connection, connectionType)
                        return
                    }
                    // The shell transport gets environment variables, OS and history parsing
                    // permissions, and the PTY size from the settings.
                    val shellTransportCreator = ShellTransportCreator(options)
                    shellTransportCreator.setEnvVariables(getEnvVariablesMap(mSshProperties))
                    shellTransportCreator.setCanGetOsType(parameters.isHostOsPermission)
                    shellTransportCreator.setCanParseHistory(parameters.isParseHistoryPermission)
                    shellTransportCreator.setPtyOptions(
                        PtyOptions(
                            parameters.emulation, parameters.columns,
                            parameters.rows
                        )
                    )
                    // Pro mode also passes the environment variables through the options and
                    // attaches agent options built from the forwarding flag, with null counting as
                    // off.
                    if (TermiusStorage.getInstance().isProModeActive) {
                        options.setEnvironmentVariables(getEnvVariablesMap(mSshProperties))
                        val useAgentForwarding = mSshProperties.isUseAgentForwarding() ?: false
                        shellTransportCreator.setAgentOptions(object : AgentOptions(
                            useAgentForwarding,
                            sessionStorageService.sshAgentStorage
                        ) {
                            // Once the agent reports success, the connection's key is added to
                            // agent storage. Keys that are empty, or encrypted with a passphrase
                            // that does not open them, are skipped.
                            override fun onComplete(success: Boolean) {
                                if (success) {
                                    val sshKey = connection.safeSshProperties.sshKey
                                    if (sshKey != null &&
                                        !TextUtils.isEmpty(sshKey.privateKey) &&
                                        !(Keygen.checkPrivateKeyEncrypted(sshKey.privateKey) &&
                                                !Keygen.checkPrivateKeyEncryptedWithPassword(
                                                    sshKey.privateKey,
                                                    sshKey.passphrase
                                                ))
                                    ) {
                                        // A PuTTY key is converted first, and its converted pair
                                        // is stored with a null passphrase. Other keys are stored
                                        // with their own passphrase.
                                        if (Keygen.checkPrivateKeyIsPuttyKey(sshKey.privateKey)) {
                                            val puttyKey =
                                                Keygen.generateSshKeyFromPuttyKey(
                                                    sshKey.privateKey,
                                                    sshKey.passphrase, false
                                                )
                                            sessionStorageService.sshAgentStorage.addKey(
                                                puttyKey.publicKey,
                                                puttyKey.privateKey, null
                                            )
                                        } else {
                                            sessionStorageService.sshAgentStorage.addKey(
                                                sshKey.publicKey,
                                                sshKey.privateKey,
                                                sshKey.passphrase
                                            )
                                        }
                                    }
                                }
                            }

                            // Every agent prompt is accepted without asking the user.
                            override fun onPrompt(request: SshAgentPromptRequest) {
                                request.accept()
                            }

                        })
                    }
                    shellTransportCreator.setProxy(mSshProperties.proxy)
                    // The host chain check runs only in pro mode and only for a connection not
                    // already inside a chain.
                    if (TermiusStorage.getInstance()
                            .isProModeActive && mSshProperties.hostChainSessionId == null
                    ) {
                        val chainHostAppModel = AdapterRegistry.getInstance().chainHostsDBAdapter
                            .getChainHostAppModelByConfigId(mSshProperties.dbId)

                        // A chain with at least one host hands off to the chain prompt and
                        // returns. onChainConnected re-enters later with the loopback target.
                        if (chainHostAppModel != null && !chainHostAppModel.hostList.isEmpty()) {
                            options.onPromptHostChain(chainHostAppModel)
                            return
                        }
                    }
                    // Analytics is tracked only when the shell session is actually started here,
                    // not when the chain prompt takes over.
                    AnalyticsTracker.getInstance().trackConnectionAttempt(connection, connectionType)
                    createSshShellTerminalSession(
                        shellTransportCreator, id,
                        parameters, connection, options, onSessionCreatedListener,
                        isShowConnectionLogs
                    )
                }

                ConnectionType.telnet -> {
                    val sessionFactory: SessionCreator<SessionTransport>
                    val properties = connection.safeTelnetProperties
                    // A null identity or an empty username or password becomes null, so Telnet
                    // gets no credential instead of an empty one.
                    val username =
                        if (properties.identity == null || TextUtils.isEmpty(properties.identity.username)) null else properties.identity.username
                    val password: String? =
                        if (properties.identity == null || TextUtils.isEmpty(properties.identity.password)) null else properties.identity.password
                    val host = connection.host
                    // Port falls back to 23, the standard Telnet port, when none is set.
                    val port = properties.port ?: 23
                    // The emulation name is lowercased for the Telnet terminal type, as the
                    // TerminalType lookups do.
                    var terminalType = parameters.emulation
                    terminalType = terminalType.toLowerCase()
                    val telnetOptions = TelnetOptions(username, password, host, port, terminalType)
                    sessionFactory = TelnetSessionFactory(telnetOptions)
                    AnalyticsTracker.getInstance().trackConnectionAttempt(connection, "Telnet")
                    createSshShellTerminalSession(
                        sessionFactory, id, parameters, connection, options,
                        onSessionCreatedListener, isShowConnectionLogs
                    )
                }
                else -> {
                    // Any other type falls back to an attempt tracked as SSH with a null transport
                    // creator.
                    AnalyticsTracker.getInstance().trackConnectionAttempt(connection, "SSH")
                    createSshShellTerminalSession(
                        null, id, parameters, connection, options,
                        onSessionCreatedListener, isShowConnectionLogs
                    )
                }
            }
        }
    }

    /**
     * Disconnects every session, local and Mosh included, unlike closeAllRemoteTerminalSessions.
     * It then posts a history event and starts sending history. Any exception is printed and
     * swallowed.
     */
    fun disconnectAllTerminalSessions() {
        try {
            val sessionStorageService = SessionManager.getInstance().mSessionStorageService

            if (sessionStorageService == null || sessionStorageService.mTerminalSessions.size() == 0) {
                return
            }
            // Disconnects are launched asynchronously and their coroutines remove the entries, so
            // the ids are all read before the first disconnect starts.
            val sessions = sessionStorageService.mTerminalSessions
            for (sshSessionId in (0 until sessions.size()).map { sessions.keyAt(it) }) {
                disconnectTerminalSession(sshSessionId, true)
            }
            EventBusHolder.getEventBus().post(HistoryUpdatedEvent())
            val adapterRegistry = AdapterRegistry.getInstance()
            adapterRegistry.syncServiceHelper.startHistorySend()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Disconnects every session opened from the given saved host, matching hostId against
     * connection.id. Each match is disconnected under its active connection's own id converted to
     * Int.
     */
    fun disconnectTerminalSession(connection: Connection) {
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService

        if (sessionStorageService != null) {
            // Matches are collected first and disconnected after the loop, so the map is not
            // changed while it is indexed.
            val terminalSessionIds = ArrayList<BaseConnection>(
                sessionStorageService.mTerminalSessions.size()
            )
            var i = 0
            val length = sessionStorageService.mTerminalSessions.size()
            while (i < length) {
                val sshSessionId = sessionStorageService.mTerminalSessions.keyAt(i)
                val sshSessionHolder = sessionStorageService.mTerminalSessions.get(sshSessionId)
                val activeConnection = sshSessionHolder.activeConnection
                if (activeConnection != null && activeConnection.hostId != null && activeConnection.hostId == connection.id) {
                    terminalSessionIds.add(activeConnection)
                }
                ++i
            }

            for (terminalSessionId in terminalSessionIds) {
                disconnectTerminalSession(terminalSessionId.id.toInt(), true)
            }

            // The closed notification is set once here, right away, whether or not any session
            // matched.
            sessionStorageService.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED)
        }
    }

    /**
     * Snapshot of the active connections in map index order, skipping entries without one. It is
     * empty when there is no storage service, and later map changes do not affect the returned
     * list.
     */
    val activeTerminalConnection: List<ActiveConnection>
        get() {
            val sessionStorageService = SessionManager.getInstance().mSessionStorageService
            val activeTerminals: List<ActiveConnection> = if (sessionStorageService != null) {
                val forEach = ArrayList<ActiveConnection>(
                    sessionStorageService.mTerminalSessions.size()
                )
                var i = 0
                val length = sessionStorageService.mTerminalSessions.size()
                while (i < length) {
                    val sshSessionId = sessionStorageService.mTerminalSessions.keyAt(i)
                    val sshSessionId1 = sessionStorageService.mTerminalSessions.get(sshSessionId)
                    if (sshSessionId1.activeConnection != null) {
                        forEach.add(sshSessionId1.activeConnection)
                    }
                    i++
                }

                forEach
            } else {
                ArrayList()
            }

            return activeTerminals
        }

    /**
     * Snapshot of the map's keys in index order, or an empty list when there is no storage
     * service.
     */
    val terminalSessionIds: List<Int>
        get() {
            val sessionStorageService = SessionManager.getInstance().mSessionStorageService

            return if (sessionStorageService != null) {
                val terminalSessionIds = ArrayList<Int>()
                var i = 0
                val length = sessionStorageService.mTerminalSessions.size()
                while (i < length) {
                    terminalSessionIds.add(sessionStorageService.mTerminalSessions.keyAt(i))
                    i++
                }
                terminalSessionIds
            } else {
                ArrayList()
            }
        }

    /**
     * Removes a session entry without disconnecting it. It posts history and IndexedSession
     * events, cancels the notification when a connection exists, starts a history send, then
     * deletes the entry.
     */
    fun removeTerminalSession(id: Int, needNotify: Boolean) {
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService

        if (sessionStorageService != null) {

            // An unknown id returns early with no events, so a second removal of the same id does
            // nothing.
            val terminal = sessionStorageService.mTerminalSessions.get(id)
            if (terminal == null) {
                return
            }

            val connection = terminal.activeConnection
            if (connection != null) {
                EventBusHolder.getEventBus().post(HistoryUpdatedEvent())
                val notificationHelper = sessionStorageService.mNotificationHelper
                notificationHelper?.cancelTerminalNotification(connection, id)
            }
            EventBusHolder.getEventBus().post(IndexedSession(SessionType.Terminal, id))
            val adapterRegistry = AdapterRegistry.getInstance()
            adapterRegistry.syncServiceHelper.startHistorySend()
            deleteTerminalSession(id, needNotify)
        }
    }

    /**
     * Runs on Dispatchers.Default in a new scope tied to no lifecycle, so callers return before
     * the disconnect happens, and several calls can run at once.
     */
    fun disconnectTerminalSession(id: Int, needNotify: Boolean) {
        CoroutineScope(Dispatchers.Default + Job()).launch {
            val sessionStorageService = SessionManager.getInstance().mSessionStorageService
            if (sessionStorageService != null) {

                // An exec session under the id takes precedence over a terminal entry with the
                // same id. Its entry is removed here only if disconnect throws.
                val exectSession = sessionStorageService.execSessions.get(id) as ExecSession?
                if (exectSession != null) {
                    try {
                        exectSession.disconnect()
                    } catch (e: Exception) {
                        Timber.e(e)
                        removeTerminalSession(id, needNotify)
                    }

                } else {
                    val terminal = sessionStorageService.mTerminalSessions.get(id)
                    if (terminal == null) {
                        return@launch
                    }

                    // For a terminal session, nothing is removed here after a successful
                    // disconnect. The onDisconnect listener from connectLibTermiusTerminalSession
                    // calls removeTerminalSession. A throwing disconnect removes the entry right
                    // away.
                    val session = terminal.session
                    val connection = terminal.activeConnection
                    if (session != null) {
                        try {
                            session.disconnect()
                        } catch (e: Exception) {
                            Timber.e(e)
                            removeTerminalSession(id, needNotify)
                        }

                    } else {
                        // An entry without a session is cleaned up directly. These are the steps
                        // of removeTerminalSession, except that IndexedSession is posted after the
                        // delete.
                        if (connection != null) {
                            EventBusHolder.getEventBus().post(HistoryUpdatedEvent())
                            val notificationHelper = sessionStorageService.mNotificationHelper
                            notificationHelper?.cancelTerminalNotification(connection, id)
                            val adapterRegistry = AdapterRegistry.getInstance()
                            adapterRegistry.syncServiceHelper.startHistorySend()
                        }
                        deleteTerminalSession(id, needNotify)
                        EventBusHolder.getEventBus().post(IndexedSession(SessionType.Terminal, id))
                    }
                }
            }
        }
    }

    /**
     * TAG marks the race trace lines, and the default Mosh server command is used when a
     * connection sets none.
     */
    companion object {
        private const val TAG = "TerminalSessionHelper"
        /**
         * Its reply must be the single MOSH CONNECT line that execStartMoshServer parses.
         */
        private const val MOSH_SERVER_COMMAND_DEFAULT = "mosh-server new -s -l LANG=en_US.UTF-8"
    }
}
