/*
 * Starts, tracks and tears down SFTP sessions for a connection, keeping them in the session map
 * held by the session manager's storage service under int session ids. createSftpSession builds
 * SshOptions around a result listener whose callbacks re-enter createSftpSession with an adjusted
 * connection (retry, host-chain local port, passphrase, identity). It then applies keep-alive and
 * proxy settings, may stop to prompt for a host chain, and otherwise creates the session and hands
 * it to connectSFTPSession. connectSFTPSession wires the state callbacks and starts the
 * connection; its disconnect and failure callbacks clear the map entry and post an event. The
 * public methods skip their work when the storage service is null.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.crashlytics.android.Crashlytics;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionCreator;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpTransportCreator;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.session2.SessionListener;
import com.server.auditor.ssh.client.session.model.IndexedSession;
import com.server.auditor.ssh.client.session.notification.NotificationType;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.session.creation.AbstractSessionCreator;
import com.server.auditor.ssh.client.core.creation.transport.ssh.base.TransportCreator;
import com.server.auditor.ssh.client.settings2.ConnectionPreferences;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import app.terminal.session.state.SessionStateListener;
import app.terminal.session.SessionType;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

public final class SftpSessionHelper extends SessionHelper<FileSystemSession> {

    /**
     * The state listener is registered before connect() so that every state change raised by the
     * connection attempt reaches it.
     */
    private final void connectSFTPSession(Connection connection, SessionListener onSessionCreatedListener, SshOptions sshOptions, FileSystemSession sftpSession) {

        sftpSession.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onMetadataUpdate() {

            }

            @Override
            public void onConnect() {
                // On success the options are told first, then the attempt is tracked, and only
                // then is the caller handed the connected session.
                sshOptions.onSuccess();
                AnalyticsTracker.getInstance().trackConnectionSuccess(connection, "SFTP");
                onSessionCreatedListener.onSessionConnected(sftpSession);
            }

            @Override
            public void onDisconnect() {
                // Cleanup order matters: the map entry goes first with a stop notification. A host
                // chain session set by onChainConnected is closed, the event is posted, and the
                // options are unlocked. The caller hears of the disconnect last.
                removeSftpSession(connection.getId(), true);
                if (connection.getSafeSshProperties().getHostChainSessionId() != null) {
                    SessionManager.getInstance().closeHostChainSession(connection.getSafeSshProperties().getHostChainSessionId());
                }
                // The long connection id is narrowed to int to match the int keys used for
                // sessions.
                EventBusHolder.getEventBus().post(new IndexedSession(SessionType.FileSystem, (int) connection.getId()));
                sshOptions.unlock();
                onSessionCreatedListener.onSessionDisconnected(sftpSession);
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onFailed(Exception e) {
                // Failure cleanup removes the entry and posts the same event as a disconnect, but
                // passes the error message to the options instead of unlocking them.
                removeSftpSession(connection.getId(), true);
                EventBusHolder.getEventBus().post(new IndexedSession(SessionType.FileSystem, (int) connection.getId()));

                sshOptions.onFailed(e.getMessage());
                // The match ignores case (third argument true). A message containing that abort
                // text yields -103; any other message, or none, yields 1.
                if (e.getMessage() != null && StringsKt.contains(String.valueOf(e.getMessage()), "Software caused connection abort", true)) {
                    onSessionCreatedListener.onSessionConnectFailed(-103);
                } else {
                    onSessionCreatedListener.onSessionConnectFailed(1);
                }
            }

        });
        sftpSession.connect();
    }

    /**
     * Each callback of this listener restarts createSftpSession, which builds fresh SshOptions.
     * The same sessionId is passed through, so every pass updates the same stored slot.
     */
    public final void createSftpSession(final Connection connection, final int sessionId, final SessionListener onSessionCreatedListener) {
        SshOptions.LibTermiusResultListener listener = new SshOptions.LibTermiusResultListener() {
            @Override
            public void onRetry(Integer attempt) {
                // The attempt number is not used; the retry reuses the unchanged connection.
                createSftpSession(connection, sessionId, onSessionCreatedListener);
            }

            @Override
            public void onChainConnected(Integer hostChainSessionId, int localPort) {
                // Reconnect through the local port opened by the host chain
                Connection clonedConnection = connection.cloneConnection();
                ActiveConnection activeConnection = new ActiveConnection(clonedConnection);
                activeConnection.getSafeSshProperties().setHostChainSessionId(hostChainSessionId);
                activeConnection.setHost("127.0.0.1");
                activeConnection.getSafeSshProperties().setPort(localPort);
                // The stored active connection is replaced before re-entering. Its non-null host
                // chain id makes the next pass skip the chain prompt, and lets onDisconnect close
                // the chain later.
                SessionManager.getInstance().mSessionStorageService.updateActiveConnection(sessionId, activeConnection);
                createSftpSession(activeConnection, sessionId, onSessionCreatedListener);
            }

            @Override
            public void onSetPassphrase(String passphrase) {
                // The passphrase is set on the key of the new ActiveConnection, and the retry runs
                // with that object. When the connection has no key, the passphrase is dropped and
                // the retry proceeds without it.
                Connection clonedConnection = connection.cloneConnection();
                ActiveConnection activeConnection = new ActiveConnection(clonedConnection);
                SshKeyDBModel sshKeyDBModel = activeConnection.getSafeSshProperties().getSshKey();
                if (sshKeyDBModel != null) {
                    sshKeyDBModel.setPassphrase(passphrase);
                }
                SessionStorageService storageService = SessionManager.getInstance().mSessionStorageService;
                if (storageService != null)
                    storageService.updateActiveConnection(sessionId, activeConnection);
                createSftpSession(activeConnection, sessionId, onSessionCreatedListener);
            }

            @Override
            public void onSetIdentity(Identity identity) {
                // The identity is applied through the inherited getClonedConnection helper before
                // retrying.
                createSftpSession(getClonedConnection(identity, connection), sessionId, onSessionCreatedListener);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType type, boolean needToAttachForwardings) {

            }

            @Override
            public void onCancel() {
                // The session looked up for this id may be null if none was created yet. The
                // caller is notified before the disconnect is attempted.
                FileSystemSession fileSystemSession = SessionManager.getInstance().getLibTermiusSftpSession(sessionId);
                onSessionCreatedListener.onSessionDisconnected(fileSystemSession);
                disconnectSftpSession(sessionId, true);
            }
        };

        // With no storage service nothing happens at all, and the caller's listener is never
        // invoked.
        SessionStorageService ssm = SessionManager.getInstance().mSessionStorageService;
        if (ssm != null) {
            SshOptions options = new SshOptions(connection, listener,
                    ssm.mInfoActivityController, sessionId, false, false);

            // A failed validation ends the attempt here without any listener call from this
            // method.
            if (!validateLibTermiusConnection(connection, options)) return;

            ConnectionPreferences connectionPreferences = new ConnectionPreferences(TermiusStorage.getInstance().getPreferences());
            options.setKeepAliveInterval(connectionPreferences.getKeepAliveInterval());
            options.setKeepAliveWantReply(connectionPreferences.getKeepAliveMaxCount());

            TransportCreator<FileSystemSessionTransport> transportCreator = new SftpTransportCreator(options);

            // Without pro mode, agent forwarding and the proxy are cleared on the passed
            // connection itself. This happens before tracking, so the proxy block below is
            // skipped.
            if (!TermiusStorage.getInstance().isProModeActive()) {
                connection.getSafeSshProperties().setUseAgentForwarding(false);
                connection.getSafeSshProperties().setProxy(null);
            }
            AnalyticsTracker.getInstance().trackConnectionAttempt(connection, "SFTP");

            Proxy proxy = connection.getSafeSshProperties().getProxy();
            if (proxy != null) {
                ProxyOptions proxyOptions = new ProxyOptions();
                proxyOptions.setHost(proxy.getHost());
                proxyOptions.setPort(proxy.getPort());
                Identity sshProps = proxy.getIdentity();
                if (sshProps != null) {
                    proxyOptions.setUsername(sshProps.getUsername());
                    proxyOptions.setPassword(sshProps.getPassword());
                }
                // Proxy type codes: 1 = http, 2 = socks4, 3 = socks
                int proxyType = 3;
                // A null proxy type falls back to 1. A type not listed in the switch keeps the
                // default of 3; for example, socks4 maps to 2 and http to 1.
                ProxyType type = proxy.getType();
                if (type != null) {
                    switch (type) {
                        case http:
                            proxyType = 1;
                            break;
                        case socks:
                            proxyType = 3;
                            break;
                        case socks4:
                            proxyType = 2;
                            break;
                    }
                } else {
                    proxyType = 1;
                }
                proxyOptions.setType(proxyType);
                options.setProxyOptions(proxyOptions);
            }
            // The transport creator receives the proxy model as well, which is null when no proxy
            // is set.
            transportCreator.setProxy(connection.getSafeSshProperties().getProxy());

            // The chain lookup runs only in pro mode and only on a first pass, when no chain id is
            // set yet. Finding a chain with hosts hands control to the prompt, and the flow
            // resumes through onChainConnected.
            if (TermiusStorage.getInstance().isProModeActive() && connection.getSafeSshProperties().getHostChainSessionId() == null) {
                ChainHostsDBAdapter ch = AdapterRegistry.getInstance().getChainHostsDBAdapter();
                ChainingHost chainingHost = ch.getChainHostAppModelByConfigId(connection.getSshProperties().getDbId());
                if (chainingHost != null && !chainingHost.getHostList().isEmpty()) {
                    options.onPromptHostChain(chainingHost);
                    return;
                }
            }

            // If creation throws, sftpSession stays null, so connecting is skipped after the
            // event, the options failure message, listener code 1 and the logged exception.
            FileSystemSession sftpSession = null;
            AbstractSessionCreator<FileSystemSession, FileSystemSessionTransport> creator =
                    new FileSystemSessionCreator(connection.getId(), SessionManager.getInstance().mSessionStorageService, transportCreator);
            try {
                sftpSession = creator.create();
            } catch (Exception ex) {
                EventBusHolder.getEventBus().post(new IndexedSession(SessionType.FileSystem, (int) connection.getId()));
                options.onFailed(TermiusApplication.getTermiusAppContext().getString(R.string.failed_on_create_sftp_session));
                onSessionCreatedListener.onSessionConnectFailed(1);
                Crashlytics.logException(ex);

            }
            if (sftpSession != null) {
                connectSFTPSession(connection, onSessionCreatedListener, options, sftpSession);
            }
        }
    }

    /**
     * Keys are copied first, then each is disconnected. The map is cleared afterwards, and one
     * notification is sent even when there were no sessions.
     */
    public final void disconnectAllSftpSessions() {
        SessionStorageService ssm = SessionManager.getInstance().mSessionStorageService;
        if (ssm != null) {
            List<Integer> sessionIds = getSftpSessionIds();
            for (int sessionId : sessionIds) {
                disconnectSftpSession(sessionId, true);
            }

            // Clearing after the loop also drops entries whose disconnect() succeeded, because
            // those are otherwise removed only once their onDisconnect callback fires.
            ssm.mLibTermiusSftpSessions.clear();
            ssm.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
        }
    }

    /**
     * The needToDisconnect flag controls only whether the stop notification is sent. After a
     * successful disconnect(), removal is left to the session's onDisconnect callback; when
     * disconnect() throws, the entry is removed here directly. When no session is stored, the key
     * is removed anyway.
     */
    public final void disconnectSftpSession(long sessionId, boolean needToDisconnect) {
        SessionStorageService ssm = SessionManager.getInstance().mSessionStorageService;
        if (ssm != null) {
            FileSystemSession sftpSession = ssm.mLibTermiusSftpSessions.get((int) sessionId);
            if (sftpSession != null) {
                try {
                    sftpSession.disconnect();
                } catch (Exception e) {
                    timber.log.Timber.e(e);
                    removeSftpSession(sessionId, needToDisconnect);
                }
            } else {
                ssm.mLibTermiusSftpSessions.remove((int) sessionId);
                if (needToDisconnect) {
                    ssm.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
                }
            }
        }
    }

    /**
     * The keys are returned as a separate list, so callers such as disconnectAllSftpSessions can
     * remove map entries while iterating it. The list is empty when the storage service is null.
     */
    public final List<Integer> getSftpSessionIds() {
        ArrayList<Integer> sessionIds = new ArrayList();
        SessionStorageService ssm = SessionManager.getInstance().mSessionStorageService;
        if (ssm != null) {
            int size = ssm.mLibTermiusSftpSessions.size();
            for (int i = 0; i < size; i++) {
                sessionIds.add(ssm.mLibTermiusSftpSessions.keyAt(i));
            }
        }
        return sessionIds;
    }

    /**
     * The long id is narrowed to int before removal; the notification is sent only when
     * needToDisconnect is true.
     */
    public final void removeSftpSession(long sessionId, boolean needToDisconnect) {
        SessionStorageService ssm = SessionManager.getInstance().mSessionStorageService;
        if (ssm != null) {
            ssm.mLibTermiusSftpSessions.remove((int) sessionId);
            if (needToDisconnect) {
                ssm.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
            }
        }
    }
}
