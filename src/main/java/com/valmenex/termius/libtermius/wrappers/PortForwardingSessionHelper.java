/*
 * Starts, restarts and tears down background port-forwarding sessions, keyed by rule id in the
 * session storage service's map of forwarded sessions. createPortForwardingSession builds SSH
 * options around a result listener whose identity, passphrase and retry callbacks call it again,
 * applies pro-mode limits, proxy and keep-alive settings, then creates a session and connects it.
 * The session's state callbacks report success or failure to those options and remove the rule's
 * entry on disconnect or failure. Each public method does nothing, or returns an empty list, when
 * the storage service is absent.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.session.notification.NotificationType;
import com.server.auditor.ssh.client.session.notification.SessionNotifier;
import com.server.auditor.ssh.client.session.creation.AbstractSessionCreator;
import com.server.auditor.ssh.client.settings2.ConnectionPreferences;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics;

import app.terminal.session.state.SessionStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for Port Forwading Rule.
 *
 */
public final class PortForwardingSessionHelper extends SessionHelper<PortForwardingSession> {

    /**
     * Every identity, passphrase or retry callback on the listener below calls this method again
     * with the same pfId, so each of those steps reruns the whole setup from the start.
     */
    public final void createPortForwardingSession(final Connection connection, final IPFRule pfRule, final long pfId) {
        final SshOptions.LibTermiusResultListener resultListener = new SshOptions.LibTermiusResultListener() {

            // Cancelling records analytics, then tears down any stored session or entry for this
            // rule.
            @Override
            public void onCancel() {
                AnalyticsTracker.getInstance().trackConnectionCancelled(connection, AvoAnalytics.ConnectionCategory.PORT_FORWARDING.toString());
                disconnectPortForwardingSession(pfId);
            }

            @Override
            public void onSetIdentity(Identity identity) {
                // The chosen identity goes on a clone of the connection, not the original, and
                // setup restarts with that clone.
                final Connection clonedConnection = getClonedConnection(identity, connection);
                createPortForwardingSession(clonedConnection, pfRule, pfId);
            }

            @Override
            public void onSetPassphrase(String passphrase) {
                SessionStorageService sessionStore = SessionManager.getInstance().mSessionStorageService;
                // Without the storage service the new passphrase cannot be stored, so the attempt
                // is handled as a cancel.
                if (sessionStore != null) {
                    // The passphrase is set on the clone's key only, and the clone replaces the
                    // stored active connection for this id before setup restarts.
                    ActiveConnection clonedConnection = new ActiveConnection(connection.cloneConnection());
                    SshKeyDBModel key = clonedConnection.getSafeSshProperties().getSshKey();
                    if (key != null) {
                        key.setPassphrase(passphrase);
                    }

                    sessionStore.updateActiveConnection((int) pfId, clonedConnection);
                    createPortForwardingSession(clonedConnection, pfRule, pfId);
                } else {
                    onCancel();
                }
            }

            @Override
            public void onRetry(Integer retryCount) {
                // The retry count is not used; setup restarts with the original connection.
                createPortForwardingSession(connection, pfRule, pfId);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean saveChanges) {
            }

            @Override
            public void onChainConnected(Integer sessionId, int chainPosition) {
            }
        };
        SessionStorageService sessionStore = SessionManager.getInstance().mSessionStorageService;
        // Nothing is created when the storage service is absent, and the listener built above is
        // then simply dropped.
        if (sessionStore == null) {
            return;
        }

        LibTermiusInfoActivityController infoActivityController = sessionStore.getInfoActivityController();
        // The (int) cast keeps only the low 32 bits of pfId, the same conversion used for the
        // session map keys throughout this class.
        final SshOptions sshOptions = new SshOptions(connection,
                resultListener,
                infoActivityController,
                (int) pfId, false, false);

        TermiusStorage termiusStorage = TermiusStorage.getInstance();
        // Outside pro mode, agent forwarding and the proxy are switched off on the passed
        // connection itself, so the proxy block below is skipped.
        if (!termiusStorage.isProModeActive()) {
            connection.getSafeSshProperties().setUseAgentForwarding(false);
            connection.getSafeSshProperties().setProxy(null);
        }

        if (!validateLibTermiusConnection(connection, sshOptions)) {
            return;
        }

        Proxy proxy = connection.getSafeSshProperties().getProxy();
        if (proxy != null) {
            ProxyOptions proxyOptions = new ProxyOptions();
            proxyOptions.setHost(proxy.getHost());
            proxyOptions.setPort(proxy.getPort());
            Identity identity = proxy.getIdentity();
            // Proxy credentials are set only when the proxy has an identity; otherwise username
            // and password stay unset.
            if (identity != null) {
                proxyOptions.setUsername(identity.getUsername());
                proxyOptions.setPassword(identity.getPassword());
            }
            // Numeric proxy type codes passed to ProxyOptions
            int type = 3;
            // http gives 1, socks4 gives 2, socks keeps the default 3, and a null type falls back
            // to 1. For example, a socks proxy is passed as type 3.
            ProxyType proxyType = proxy.getType();
            if (proxyType != null) {
                switch (proxyType) {
                    case http:
                        type = 1;
                        break;
                    case socks:
                        break;
                    case socks4:
                        type = 2;
                        break;
                }
            } else {
                type = 1;
            }
            proxyOptions.setType(type);
            sshOptions.setProxyOptions(proxyOptions);
        }

        TermiusStorage termiusStorageInstance = TermiusStorage.getInstance();
        AppPreferences appPreferences = termiusStorageInstance.getPreferences();
        final ConnectionPreferences connectionPreferences = new ConnectionPreferences(appPreferences);
        // Both keep-alive values come from the stored connection preferences; the max count is the
        // value handed to setKeepAliveWantReply.
        sshOptions.setKeepAliveInterval(connectionPreferences.getKeepAliveInterval());
        sshOptions.setKeepAliveWantReply(connectionPreferences.getKeepAliveMaxCount());

        PortForwardingTransportCreator transportCreator = new PortForwardingTransportCreator(sshOptions, pfRule);
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        // The session creator gets pfId and the storage service together with the transport
        // creator, which holds the options and the rule.
        AbstractSessionCreator<PortForwardingSession, PortForwardingSessionTransport> sessionCreator =
                new PortForwardingSessionCreator(pfId, sessionStorageService, transportCreator);
        PortForwardingSession session;
        // A creation error is logged to Crashlytics and ends setup. Only SSH connections also
        // report the failure through the options.
        try {
            session = sessionCreator.create();
        } catch (Exception e) {
            if (connection.getType() == ConnectionType.ssh) {
                sshOptions.onFailed(TermiusApplication.getInstance().getString(R.string.failed_on_create_background_session));
            }
            Crashlytics.logException(e);
            session = null;
        }
        if (session == null) {
            return;
        }

        connectPortForwardingSession(connection, pfRule, pfId, sshOptions, session);
    }

    /**
     * The state listener is attached before connect is called, so callbacks fired by the
     * connection attempt reach it.
     */
    private void connectPortForwardingSession(final Connection connection,
                                              final IPFRule pfRule,
                                              final long pfId,
                                              final SshOptions sshOptions,
                                              PortForwardingSession session) {
        session.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onConnect() {
                // On connect, success is reported, listeners are refreshed, and a notification for
                // the rule is shown when both the storage service and its notifier exist.
                sshOptions.onSuccess();
                notifyConnectionsChanged();

                SessionStorageService sessionStore = SessionManager.getInstance().mSessionStorageService;
                if (sessionStore != null) {
                    SessionNotifier sessionNotifier = sessionStore.mNotificationHelper;
                    if (sessionNotifier != null) {
                        sessionNotifier.showPortForwardingNotification(pfRule, connection);
                    }
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onDisconnect() {
                // On disconnect, the options are unlocked and removePFRule clears the rule's entry
                // and notification.
                sshOptions.unlock();
                removePFRule(pfId);
                notifyConnectionsChanged();
            }

            @Override
            public void onFailed(Exception e) {
                // The failure text is the session log with the exception message appended, for
                // example the log text followed by a timeout message.
                String errorLog = session.getSessionLogger().getText() + e.getMessage();
                sshOptions.onFailed(errorLog);
                removePFRule(pfId);
            }

            @Override
            public void onMetadataUpdate() {

            }
        });
        session.connect();
    }

    /**
     * The keys are copied first, because each disconnect can remove entries from the same map
     * while the loop runs.
     */
    public final void disconnectAllPFRules() {
        SessionStorageService sessionStore = SessionManager.getInstance().mSessionStorageService;
        if (sessionStore != null) {
            List<Integer> ids = getPFRulesIds();
            // Live sessions end through their own onDisconnect callbacks, while ids without a
            // session are cleared directly.
            for (int i = 0; i < ids.size(); i++) {
                disconnectPortForwardingSession(ids.get(i));
            }
        }
    }

    /**
     * A stored session is asked to disconnect, and its onDisconnect callback then removes the
     * entry. If disconnect throws, the entry is removed here instead. With no stored session, the
     * same cleanup as removePFRule runs directly.
     */
    public final void disconnectPortForwardingSession(long pfRuleId) {
        SessionStorageService sessionStore = SessionManager.getInstance().mSessionStorageService;
        if (sessionStore != null) {
            PortForwardingSession session = sessionStore.mPortForwardedSessions.get((int) pfRuleId);
            if (session != null) {
                try {
                    session.disconnect();
                } catch (Exception e) {
                    timber.log.Timber.e(e);
                    removePFRule(pfRuleId);
                }
            } else {
                AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
                RuleDBModel rule = adapterRegistry.getPFRulesDBAdapter().getItemByLocalId(pfRuleId);
                if (rule != null) {
                    sessionStore.mNotificationHelper.cancelPortForwardingNotification(rule);
                }
                sessionStore.mPortForwardedSessions.remove((int) pfRuleId);
                sessionStore.updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
                notifyConnectionsChanged();
            }
        }
    }

    /**
     * Cancels the rule's notification when the rule exists in the database, drops the map entry,
     * updates the stop-forwarding notification and refreshes connection listeners.
     */
    public final void removePFRule(long pfRuleId) {
        SessionStorageService sessionStore = SessionManager.getInstance().mSessionStorageService;
        if (sessionStore != null) {
            AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
            RuleDBModel rule = adapterRegistry.getPFRulesDBAdapter().getItemByLocalId(pfRuleId);
            if (rule != null) {
                sessionStore.mNotificationHelper.cancelPortForwardingNotification(rule);
            }

            sessionStore.mPortForwardedSessions.remove((int) pfRuleId);
            sessionStore.updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
            notifyConnectionsChanged();
        }
    }

    /**
     * The keys are copied by index into a new list, so callers may change the map while walking
     * the list. The list is empty when storage is absent.
     */
    public final List<Integer> getPFRulesIds() {
        SessionStorageService sessionStore = SessionManager.getInstance().mSessionStorageService;
        List<Integer> ids;
        if (sessionStore != null) {
            ids = new ArrayList<>();
            int size = sessionStore.mPortForwardedSessions.size();
            for (int i = 0; i < size; i++) {
                ids.add(Integer.valueOf(sessionStore.mPortForwardedSessions.keyAt(i)));
            }
        } else {
            ids = new ArrayList<>();
        }
        return ids;
    }
}
