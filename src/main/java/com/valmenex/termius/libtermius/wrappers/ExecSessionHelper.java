/*
 * Starts one-off SSH command runs and reacts to how they end. createExecSession builds SshOptions
 * with a result listener and turns off agent forwarding and proxy when pro mode is inactive. For
 * ssh connections it then creates an ExecSession through ExecTransportCreator and
 * ExecSessionCreator, which stores the session by id. connectExecSession attaches log forwarding
 * and a state listener, then connects. Receiving metadata triggers a disconnect. A disconnect or
 * failure removes the session from the store, updates the active connection and terminal state,
 * and notifies SshOptions and the caller's SessionListener. Retry, identity and passphrase answers
 * loop back into createExecSession with the same session id.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.history.ConnectionStatus;
import com.server.auditor.ssh.client.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.session2.SessionListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.creation.AbstractSessionCreator;
import com.server.auditor.ssh.client.core.creation.transport.ssh.base.TransportCreator;
import com.server.auditor.ssh.client.session.model.IndexedSession;
import com.server.auditor.ssh.client.session.model.SessionLabel;
import com.server.auditor.ssh.client.settings2.ConnectionPreferences;
import com.server.auditor.ssh.client.utils.EventBusHolder;

import app.terminal.session.SessionType;
import app.terminal.session.state.SessionStateListener;
import app.terminal.session.base.BaseSession;
import app.terminal.session2.LogCollector;

public final class ExecSessionHelper extends SessionHelper<ExecSession> {

    /**
     * Expects a session that is already saved in the store, because the disconnect and failure
     * handlers remove it by sshOptions.getSessionId(). All listeners are set before connect() is
     * called.
     */
    private final void connectExecSession(final Connection connection,
                                          final SessionListener onSessionCreatedListener,
                                          final boolean isShowConnectionLogs,
                                          final SshOptions sshOptions,
                                          final ExecSession execSession) {

                if (isShowConnectionLogs) {
                    // Forward each connection log line to the UI on the main thread
                    execSession.getSessionLogger().setListener(new LogCollector.OnLogLineListener() {
                        public final void onLogLineReceived(final Pair<Integer, String> pair) {
                            // Each post captures its own pair, so every label carries its own
                            // line's text; pair.first is not used.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public final void run() {
                                    EventBusHolder.getEventBus().post(new SessionLabel((String) pair.second));
                                }
                            });
                        }
                    });
                }
                execSession.setOnSessionStateChangedListener(new SessionStateListener() {
                    // The transport requests metadata after a command result arrives, so reaching
                    // this point means the command has run, and the session is closed. A failing
                    // disconnect is only reported to Crashlytics.
                    public void onMetadataUpdate() {
                        try {
                            execSession.disconnect();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }

                    public void onPause() {
                    }

                    public void onResume() {
                    }

                    public void onDisconnect() {
                        // Removal from the store happens first, so a later onCancel finds no
                        // session and takes its direct cleanup branch.
                        ExecSessionHelper.this.removeExecSession(sshOptions.getSessionId());

                        // A disconnect before authentication counts as a cancel: the active
                        // connection is marked canceled, its terminal session is removed, and an
                        // IndexedSession event is posted. When there is no active connection, only
                        // the event is posted.
                        if (!sshOptions.isAuthenticated()) {
                            SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
                            if (sessionStorageService != null) {
                                ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sshOptions.getSessionId());
                                if (activeConnection != null) {
                                    activeConnection.setConnectionStatus(ConnectionStatus.canceled);

                                    sessionStorageService.getTerminalSessionHelper()
                                            .removeTerminalSession(sshOptions.getSessionId(), true);
                                }

                                EventBusHolder.getEventBus().post(new IndexedSession(SessionType.Terminal, sshOptions.getSessionId()));
                            }
                        }

                        // Only ssh and telnet report back to SshOptions here; local is left out,
                        // unlike in onConnect and onFailed.
                        if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.telnet) {
                            if (!sshOptions.isAuthenticated()) {
                                sshOptions.onFailed("Canceled by user");
                            } else {
                                sshOptions.unlock();
                            }
                        }

                        if (onSessionCreatedListener != null) {
                            onSessionCreatedListener.onSessionDisconnected(execSession);
                        }
                    }

                    public void onConnect() {
                        // SshOptions is told of success before the caller's listener receives
                        // onSessionConnected.
                        if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.local || connection.getType() == ConnectionType.telnet) {
                            sshOptions.onSuccess();
                        }

                        if (onSessionCreatedListener != null) {
                            onSessionCreatedListener.onSessionConnected(execSession);
                        }
                    }

                    public void onFailed(final Exception e) {
                        ExecSessionHelper.this.removeExecSession(sshOptions.getSessionId());

                        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
                        if (sessionStorageService != null) {
                            // Removes the terminal entry straight from mTerminalSessions, without
                            // marking any ActiveConnection canceled as onDisconnect does.
                            sessionStorageService.mTerminalSessions.remove(sshOptions.getSessionId());

                            EventBusHolder.getEventBus().post(new IndexedSession(SessionType.Terminal, sshOptions.getSessionId()));
                        }

                        if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.local || connection.getType() == ConnectionType.telnet) {
                            SshOptions options = sshOptions;
                            LogCollector sessionLogger = execSession.getSessionLogger();
                            // The whole collected connection log text is passed as the failure
                            // message.
                            options.onFailed(sessionLogger.getText());
                        }

                        if (onSessionCreatedListener != null) {
                            // The failure code is always 0, whatever exception caused it.
                            onSessionCreatedListener.onSessionConnectFailed(0);
                        }
                    }
                });
                execSession.connect();

    }

    /**
     * Does nothing when the session storage service is missing. Otherwise only ssh goes on to
     * create a session. both_ssh_telnet and none ask the user to pick a type, and any other type,
     * including null, ends in IllegalArgumentException. The result listener captures every
     * argument, so SshOptions can restart the same request later.
     */
    public final void createExecSession(final Connection connection, final ExecCommand execCommand, final int sessionId, final SessionListener onSessionCreatedListener, final ConnectionPreferences sessionParameters, final boolean isShowConnectionLogs) {
        final SshOptions.LibTermiusResultListener resultListener = new SshOptions.LibTermiusResultListener() {

            // typeId is ignored; the retry repeats the call with the original arguments, including
            // the original connection.
            public void onRetry(Integer typeId) {
                ExecSessionHelper.this.createExecSession(
                        connection,
                        execCommand,
                        sessionId,
                        onSessionCreatedListener,
                        sessionParameters,
                        isShowConnectionLogs
                );
            }

            // When a session is stored, cleanup is left to disconnect and the state listener's
            // onDisconnect, and the manual cleanup runs only if disconnect throws. When no session
            // is stored, the entry is removed and the active connection canceled directly. A
            // HistoryUpdatedEvent is posted in both cases.
            public void onCancel() {
                SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
                if (sessionStorageService != null) {
                    BaseSession baseSession = (ExecSession) sessionStorageService.execSessions.get(sessionId);
                    if (baseSession != null) {
                        try {
                            baseSession.disconnect();
                        } catch (Exception e) {
                            timber.log.Timber.e(e);
                            sessionStorageService.execSessions.remove(sessionId);

                            ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);
                            if (activeConnection != null) {
                                activeConnection.setConnectionStatus(ConnectionStatus.canceled);

                                sessionStorageService.getTerminalSessionHelper()
                                        .removeTerminalSession(sessionId, true);
                            }
                        }
                    } else {
                        sessionStorageService.execSessions.remove(sessionId);

                        ActiveConnection activeConnection2 = SessionManager.getInstance().getActiveConnection(sessionId);
                        if (activeConnection2 != null) {
                            activeConnection2.setConnectionStatus(ConnectionStatus.canceled);

                            sessionStorageService.getTerminalSessionHelper().removeTerminalSession(sessionId, true);
                        }
                    }
                    EventBusHolder.getEventBus().post(new HistoryUpdatedEvent());
                }
            }

            public void onSetIdentity(Identity identity) {
                // Retries under the same session id with a cloned connection that carries the
                // chosen identity, wrapped as an ActiveConnection.
                ActiveConnection createActiveConnection = new ActiveConnection(ExecSessionHelper.this.getClonedConnection(identity, connection));

                ExecSessionHelper.this.createExecSession(
                        createActiveConnection,
                        execCommand,
                        sessionId,
                        onSessionCreatedListener,
                        sessionParameters,
                        isShowConnectionLogs
                );
            }

            public void onSetPassphrase(String passphrase) {
                // Puts the passphrase on the SSH key of the connection from cloneConnection() and
                // restarts the request with it. The inner check is always true at that point, so
                // the method returns and onCancel runs only when the connection has no SSH key.
                BaseConnection baseConnection = new ActiveConnection(connection.cloneConnection());

                SshProperties safeSshProperties = baseConnection.getSafeSshProperties();

                SshKeyDBModel sshKey = safeSshProperties.getSshKey();
                if (sshKey != null) {
                    sshKey.setPassphrase(passphrase);

                    ExecSessionHelper.this.createExecSession(baseConnection, execCommand, sessionId, onSessionCreatedListener, sessionParameters, isShowConnectionLogs);
                    if (sshKey != null) {
                        return;
                    }
                }
                onCancel();
            }

            public void onConnectionTypeSelected(ConnectionType connectionType, boolean showDialog) {
            }

            public void onChainConnected(Integer sessionId, int chainNumber) {
            }
        };
        // A null storage service skips everything below, including the type check and its
        // exception.
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            SshOptions options = new SshOptions(
                    connection,
                    resultListener,
                    sessionStorageService.mInfoActivityController,
                    sessionId,
                    false,
                    isShowConnectionLogs
            );
            TermiusStorage instance = TermiusStorage.getInstance();
            // Without these features agent forwarding and proxy are turned off
            if (!instance.isProModeActive()) {
                SshProperties safeSshProperties = connection.getSafeSshProperties();
                safeSshProperties.setUseAgentForwarding(false);
                SshProperties safeSshProperties2 = connection.getSafeSshProperties();
                safeSshProperties2.setProxy(null);
            }
            if (isShowConnectionLogs) {
                options.showConnectionLogs();
            }
            ConnectionType type = connection.getType();
            // A null type skips the switch and reaches the IllegalArgumentException below.
            if (type != null) {
                switch (type) {
                    case both_ssh_telnet:
                    case none:

                        // No single protocol is chosen, so the user is asked to pick one and no
                        // session is created.
                        options.onPromptConnectionType();
                        return;

                    case ssh:
                        // If validation fails, the method returns without creating a session.
                        if (!validateLibTermiusConnection(connection, options)) {
                            return;
                        }

                        SshProperties safeSshProperties3 = connection.getSafeSshProperties();

                        // The transport creator carries the one command and the options; the proxy
                        // comes from the connection's SSH properties.
                        TransportCreator<ExecSessionTransport> transportCreator = new ExecTransportCreator(execCommand, options);
                        transportCreator.setProxy(safeSshProperties3.getProxy());

                        // ExecSessionCreator saves the new session in the storage service under
                        // sessionId, and the later remove calls depend on that.
                        AbstractSessionCreator<ExecSession, ExecSessionTransport> sessionCreator = new ExecSessionCreator(sessionId, sessionStorageService, transportCreator);

                        try {
                            ExecSession session = sessionCreator.create();
                            // A null session returns without connecting and without reporting
                            // anything.
                            if (session != null) {
                                connectExecSession(connection, onSessionCreatedListener, isShowConnectionLogs, options, session);
                            }

                            return;
                        } catch (Exception e) {
                            // A creation error is reported to SshOptions with a generic string
                            // resource, to the caller as failure code 0, and to Crashlytics.
                            if (connection.getType() == ConnectionType.ssh) {
                                options.onFailed(TermiusApplication.getTermiusAppContext().getString(R.string.failed_on_create_terminal_session));
                            }
                            if (onSessionCreatedListener != null) {
                                onSessionCreatedListener.onSessionConnectFailed(0);
                            }


                            Crashlytics.logException(e);
                            return;
                        }

                    // telnet, local and every other type break out to the exception below.
                    default:
                        break;
                }
            }
            throw new IllegalArgumentException("Incorrect connection type for exec session");
        }
    }

    /**
     * Does nothing if the storage service is missing.
     */
    public final void removeExecSession(int sessionId) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            sessionStorageService.execSessions.remove(sessionId);
        }
    }
}
