/*
 * Android service that keeps the live sessions in sparse arrays keyed by int id (terminal holders,
 * SFTP, exec, port-forwarding, host-chain and snippet results) and hands itself to bound clients
 * through its binder. Most create, close and disconnect calls are forwarded to helpers on the
 * SessionManager singleton, while the save methods fill the arrays here and rebuild the foreground
 * summary notification from their sizes. onCreate starts the event loop, SSH agent storage,
 * event-bus registration and a timed partial wake lock; onDestroy disconnects every session and
 * then tears these down. When the last client unbinds with no terminal, SFTP or port-forwarding
 * session left, a stop is scheduled ten seconds later, and a rebind cancels it. Event-bus messages
 * start or cancel a countdown that disconnects all sessions when it runs out.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.utils.LogFormatter;
import com.valmenex.termius.libtermius.EventLoop;
import com.valmenex.termius.libtermius.SshAgentStorage;
import com.valmenex.termius.libtermius.SshAgentStorageObserver;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.session2.SessionListener;
import com.server.auditor.ssh.client.session.model.LongId;
import com.server.auditor.ssh.client.session.model.SessionMarker;
import com.server.auditor.ssh.client.session.notification.NotificationType;
import com.server.auditor.ssh.client.session.notification.SessionNotifier;
import com.server.auditor.ssh.client.session.store.ConnectionHolder;
import com.server.auditor.ssh.client.session.store.IndexHolder;
import com.server.auditor.ssh.client.session.store.SessionStore;
import com.server.auditor.ssh.client.settings2.ConnectionPreferences;
import com.server.auditor.ssh.client.settings2.TerminalSettings;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.EventBusHolder;

import app.terminal.session.TerminalSession;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import app.terminal.session.SessionType;

public class SessionStorageService extends Service implements SessionStore {

    /**
     * Tag given to the partial wake lock created in onCreate.
     */
    public static final String TAG_WAKE_LOCK = "Exampleapp:wake_lock";
    /**
     * Preference read with a default of true by openNotification and both updateNotification
     * overloads; when it is false they return without touching the notification, so a stale
     * notification can stay up.
     */
    public static final String NOTIFICATION_ENABLED_KEY = "notification";
    public static final String EXPANDED_NOTIFICATIONS_ENABLED_KEY = "expanded_notifications";

    /**
     * Intent actions recognised by onStartCommand; EXTRA_CONNECTION_ID_CLOSE carries the long id
     * of the session to close, and getExtraId reports it as -1 when absent.
     */
    public static final String ACTION_CLOSE_PF_RULE = "action_close_port_forwarding_rule";
    public static final String ACTION_CLOSE_CHOSEN_CONNECTION = "action_close_chosen_connection";
    public static final String EXTRA_CONNECTION_ID_CLOSE = "connection_close_item";
    private AppPreferences mSharedPreferences;

    private Handler mHandler;

    SessionNotifier mNotificationHelper;

    private final SessionStorageServiceBinder mBinder = new SessionStorageServiceBinder();

    /**
     * Terminal holders by session id; a holder may hold only an ActiveConnection (from
     * allocateTerminalSessionId) until saveTerminalSession attaches the TerminalSession.
     */
    final SparseArray<ConnectionHolder> mTerminalSessions = new SparseArray<>();

    /**
     * The save methods take long ids and narrow them to int keys, and the getters cast the same
     * way, so lookups match what was stored.
     */
    final SparseArray<FileSystemSession> mLibTermiusSftpSessions = new SparseArray<>();

    final SparseArray<ExecSession> execSessions = new SparseArray<>();

    final SparseArray<PortForwardingSession> mPortForwardedSessions = new SparseArray<>();

    final SparseArray<HostChainSession> mHostChainSessions = new SparseArray<>();

    /**
     * Snippet results, read and written only through the synchronized accessors so callers on
     * other threads see a consistent map.
     */
    private final SparseArray<IndexHolder> mSnippetExecutionResults = new SparseArray<>();

    /**
     * Non-null while a delayed stopSelf posted by onUnbind is waiting on mHandler; onBind and
     * cancelPendingStop remove and clear it.
     */
    private Runnable pendingStop = null;

    /**
     * Set while a keep-alive countdown exists; startBackgroundTimer does nothing while it is
     * non-null, and only stopBackgroundTimer clears it.
     */
    private CountDownTimer mCountDownTimer;

    final LibTermiusInfoActivityController mInfoActivityController = new LibTermiusInfoActivityController();

    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Timeout in milliseconds for WakeLock.acquire(long): 1,000,000,000 ms is about 11.6 days,
     * after which the lock is released by the system.
     */
    private static final long WAKE_ACQUIRE = 1000000000l;

    private SshAgentStorage mSshAgentStorage;

    /**
     * The native client's event loop, which runs every session's connection; it loads the native
     * library, so it starts before anything native is made.
     */
    private EventLoop mEventLoop;


    /**
     * Maps a session type to its disconnect call: Background means a port-forwarding rule, and
     * terminal and SFTP sessions are closed with saving to the sync continuum; any other type is
     * ignored.
     */
    private void disconnectSession(SessionType sessionType, int sessionId) {
        switch (sessionType) {
            case Terminal:
                disconnectTerminalSession(sessionId, true);
                break;
            case Background:
                disconnectPFRule(sessionId);
                break;
            case FileSystem:
                disconnectSftpSession(sessionId, true);
                break;
            default:
                break;
        }
    }

    /**
     * The observer only logs state changes; it is the callback the storage reports to.
     */
    private void initSshAgentStorage() {
        SshAgentStorageObserver sshAgentStorageObserver = new SshAgentStorageObserver() {
            @Override
            public void onStateChanged(int eventType) {
                timber.log.Timber.d("--- SshAgentStorageObserver onStateChanged eventType " + eventType);
            }
        };
        mSshAgentStorage = new SshAgentStorage(sshAgentStorageObserver);
    }

    /**
     * Exec and host-chain sessions are not counted, so on their own they neither keep the
     * notification nor prevent the delayed stop in onUnbind.
     */
    private boolean isSessionsExisted() {
        return mTerminalSessions.size() != 0 ||
                mLibTermiusSftpSessions.size() != 0 ||
                mPortForwardedSessions.size() != 0;
    }

    /**
     * Registers a holder before the terminal session exists, overwriting any holder already under
     * this id; saveTerminalSession later reuses it.
     */
    public void allocateTerminalSessionId(int sessionId, ActiveConnection activeConnection) {
        ConnectionHolder connectionHolder = new ConnectionHolder();
        connectionHolder.setActiveConnection(activeConnection);
        mTerminalSessions.put(sessionId, connectionHolder);
    }

    /**
     * Same cancellation onBind performs, for callers that keep the service alive without binding.
     */
    void cancelPendingStop() {
        if (pendingStop != null) {
            mHandler.removeCallbacks(pendingStop);
            pendingStop = null;
            timber.log.Timber.d("SessionManager: SessionStorageService cancelPendingStop");
        }
    }

    public void closeAllRemoteTerminalSessions() {
        SessionManager.getInstance().terminalSessionHelper.closeAllRemoteTerminalSessions();
    }

    public void closeHostChainSession(int sessionId) {
        SessionManager.getInstance().hostChainSessionHelper.closeHostChainSession(sessionId);
    }

    /**
     * Drops foreground state and removes all notifications; openNotification can bring them back.
     */
    public void closeNotification() {
        stopForeground(true);
        mNotificationHelper.cancelAll();
    }

    /**
     * The exec session id is taken from SessionManager's allocator rather than from the caller.
     */
    public void createExecSession(Connection connection, ExecCommand commandEntity,
                                  SessionListener sessionListener,
                                  ConnectionPreferences connectionPreferences,
                                  boolean isFinishOnExit) {
        int sessionId = SessionManager.getInstance().allocateNextExecSessionId();
        SessionManager.getInstance().execSessionHelper.createExecSession(connection, commandEntity,
                sessionId, sessionListener, connectionPreferences, isFinishOnExit);
    }

    public void createHostChainSession(List<Host> chain,
                                       LibTermiusInfoActivityController.InfoActivityRequest infoActivityRequest) {
        SessionManager.getInstance().hostChainSessionHelper.createHostChainSession(chain, infoActivityRequest);
    }

    public void createPortForwardingSession(Connection connection, IPFRule ipfRule, long sessionId) {
        SessionManager.getInstance().portForwardingSessionHelper
                .createPortForwardingSession(connection, ipfRule, sessionId);
    }

    public void createSftpSession(Connection connection, int sessionId,
                                  SessionListener sessionListener) {
        SessionManager.getInstance().sftpSessionHelper
                .createSftpSession(connection, sessionId, sessionListener);
    }

    public void createTerminalSession(Connection connection, TerminalSettings terminalSettings, int sessionId,
                                      SessionListener sessionListener, boolean needOpenActivity,
                                      boolean isFinishOnExit) {
        SessionManager.getInstance().terminalSessionHelper.createTerminalSession(connection, terminalSettings,
                sessionId, sessionListener, needOpenActivity, isFinishOnExit);
    }

    public void disconnectAllPFRules() {
        SessionManager.getInstance().portForwardingSessionHelper.disconnectAllPFRules();
    }

    /**
     * Unlike disconnectAllSession, terminal sessions go through closeAllRemoteTerminalSessions;
     * SFTP and port-forwarding rules are disconnected the same way.
     */
    public void disconnectAllRemoteSessions() {
        closeAllRemoteTerminalSessions();
        disconnectAllSftpSessions();
        disconnectAllPFRules();
    }

    /**
     * Called from onDestroy and when the keep-alive countdown finishes.
     */
    public void disconnectAllSession() {
        disconnectAllTerminalSessions();
        disconnectAllSftpSessions();
        disconnectAllPFRules();
    }

    public void disconnectAllSftpSessions() {
        SessionManager.getInstance().sftpSessionHelper.disconnectAllSftpSessions();
    }

    public void disconnectAllTerminalSessions() {
        SessionManager.getInstance().terminalSessionHelper.disconnectAllTerminalSessions();
    }

    public void disconnectPFRule(long sessionId) {
        SessionManager.getInstance().portForwardingSessionHelper
                .disconnectPortForwardingSession(sessionId);
    }

    public void disconnectSftpSession(long sessionId, boolean needSaveToSyncContinuum) {
        SessionManager.getInstance().sftpSessionHelper
                .disconnectSftpSession(sessionId, needSaveToSyncContinuum);
    }

    public void disconnectTerminalSession(int sessionId, boolean needSaveToSyncContinuum) {
        SessionManager.getInstance().terminalSessionHelper
                .disconnectTerminalSession(sessionId, needSaveToSyncContinuum);
    }

    /**
     * Returns null when no holder is registered for the id.
     */
    public ActiveConnection getActiveConnection(int sessionId) {
        ConnectionHolder connectionHolder = mTerminalSessions.get(sessionId, null);
        return connectionHolder != null ? connectionHolder.getActiveConnection() : null;
    }

    public List<ActiveConnection> getActiveTerminalConnection() {
        return SessionManager.getInstance().terminalSessionHelper.getActiveTerminalConnection();
    }

    /**
     * Port-forwarding id is narrowed to int to match the key savePFSession used.
     */
    public PortForwardingSession getBackgroundSession(long portForwardingId) {
        return mPortForwardedSessions.get((int) portForwardingId);
    }

    public ExecSessionHelper getExecSessionHelper() {
        return SessionManager.getInstance().execSessionHelper;
    }

    /**
     * Returns -1 when the intent lacks the extra; onStartCommand treats that as nothing to close.
     */
    protected long getExtraId(Intent paramIntent) {
        return paramIntent.getLongExtra(SessionStorageService.EXTRA_CONNECTION_ID_CLOSE, -1);
    }

    public HostChainSession getHostChainSession(int sessionId) {
        return mHostChainSessions.get(sessionId, null);
    }

    public LibTermiusInfoActivityController getInfoActivityController() {
        return mInfoActivityController;
    }

    public FileSystemSession getLibTermiusSftpSession(long sftpId) {
        return mLibTermiusSftpSessions.get((int) sftpId);
    }

    public List<Integer> getPFRulesIds() {
        return SessionManager.getInstance().portForwardingSessionHelper.getPFRulesIds();
    }

    public List<Integer> getSftpSessionIds() {
        return SessionManager.getInstance().sftpSessionHelper.getSftpSessionIds();
    }

    /**
     * Synchronized together with putSnippetExecutionResult; null when no result was stored for the
     * id.
     */
    public synchronized IndexHolder getSnippetExecutionResult(int sessionId) {
        return mSnippetExecutionResults.get(sessionId, null);
    }

    public SshAgentStorage getSshAgentStorage() {
        return mSshAgentStorage;
    }

    public ConnectionHolder getTerminalConnectionHolder(int sessionId) {
        return mTerminalSessions.get(sessionId, null);
    }

    /**
     * Null when no holder exists or the holder has no session yet, as between
     * allocateTerminalSessionId and saveTerminalSession.
     */
    public TerminalSession getTerminalSession(long sessionId) {
        ConnectionHolder connectionHolder = mTerminalSessions.get((int)sessionId);
        return connectionHolder != null && connectionHolder.getSession() != null ?
                connectionHolder.getSession() : null;
    }

    public TerminalSessionHelper getTerminalSessionHelper() {
        return SessionManager.getInstance().terminalSessionHelper;
    }

    public List<Integer> getTerminalSessionIds() {
        return SessionManager.getInstance().terminalSessionHelper.getTerminalSessionIds();
    }

    /**
     * A client binding within the ten-second window after an unbind cancels the scheduled stop,
     * keeping the service and its sessions alive.
     */
    @Override
    public IBinder onBind(Intent paramIntent) {
        if(pendingStop != null){
            mHandler.removeCallbacks(pendingStop);
            pendingStop = null;
            timber.log.Timber.d("SessionManager: SessionStorageService onBind cancel stop");
        }
        timber.log.Timber.d("SessionManager: SessionStorageService onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler bound to the creating thread's looper; onUnbind posts the delayed stop to it.
        mHandler = new Handler();
        timber.log.Timber.d("SessionManager: SessionStorageService onCreate()");
        mSharedPreferences = TermiusStorage.getInstance().getPreferences();
        mNotificationHelper = new SessionNotifier(getApplicationContext());
        mEventLoop = new EventLoop();
        mEventLoop.start();
        initSshAgentStorage();
        EventBusHolder.getEventBus().register(this);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // getSystemService may return null, in which case no wake lock is taken and later checks
        // on mWakeLock skip it.
        if(powerManager != null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK);
        }
        if(mWakeLock != null){
            mWakeLock.acquire(WAKE_ACQUIRE);
        }
    }

    /**
     * The lock is released only if still held, since the timed acquire may already have expired.
     * The destroy notification update and disconnection happen before the binder is cleared and
     * the agent storage and event loop are shut down, so sessions are closed while the loop still
     * runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mWakeLock != null && mWakeLock.isHeld()){
            mWakeLock.release();
        }
        updateNotification(NotificationType.NOTIFICATION_DESTROY_SERVICE);
        disconnectAllSession();
        SessionManager.getInstance().clearSessionStorageServiceBinder();
        EventBusHolder.getEventBus().unregister(this);
        if(mSshAgentStorage != null) {
            mSshAgentStorage.dispose();
            mSshAgentStorage = null;
        }
        mEventLoop.stop();
    }

    /**
     * Only the two close actions are handled; other or empty actions are ignored. Example:
     * ACTION_CLOSE_PF_RULE with extra 7 leads to disconnectSession(Background, 7) and then
     * disconnectPFRule(7). START_NOT_STICKY asks the system not to recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        super.onStartCommand(paramIntent, paramInt1, paramInt2);
        if((paramIntent != null) && !TextUtils.isEmpty(paramIntent.getAction())) {
            if (!ACTION_CLOSE_CHOSEN_CONNECTION.equals(paramIntent.getAction())) {
                if (!ACTION_CLOSE_PF_RULE.equals(paramIntent.getAction())) {

                } else {
                    long extraId = getExtraId(paramIntent);
                    if (extraId != -1L) {
                        disconnectSession(SessionType.Background, (int) extraId);
                    }
                }
            } else {
                long extraId = getExtraId(paramIntent);
                if (extraId != -1L) {
                    disconnectSession(SessionType.Terminal, (int) extraId);
                }
            }
        }
        timber.log.Timber.d("SessionManager: SessionStorageService onStartCommand");
        return START_NOT_STICKY;
    }

    /**
     * A stop is scheduled only when no terminal, SFTP or port-forwarding session remains; any
     * earlier scheduled stop is removed first so only one is pending.
     */
    @Override
    public boolean onUnbind(Intent paramIntent) {
        if(!isSessionsExisted()) {
            timber.log.Timber.d("SessionManager: SessionStorageService onUnbind pending stop");
            if(pendingStop != null){
                mHandler.removeCallbacks(pendingStop);
            }
            // Stop the service after a delay unless it gets bound again in the meantime
            pendingStop = () -> {
                timber.log.Timber.d("SessionManager: SessionStorageService onUnbind stopSelf");
                stopSelf();
            };
            // Delay of 10,000 ms, that is ten seconds, before stopSelf runs.
            mHandler.postDelayed(pendingStop, 10000);
        }
        return super.onUnbind(paramIntent);
    }

    /**
     * Enters the foreground with a summary built from the three session counts, unless
     * notifications are disabled or there are no sessions to report.
     */
    public void openNotification() {
        if(!mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true) ||
                !isSessionsExisted())
            return;

        startForeground(SessionNotifier.notificationId,
                mNotificationHelper.buildSummaryNotification(NotificationType.NOTIFICATION_NONE,
                        mTerminalSessions.size(),
                        mLibTermiusSftpSessions.size(),
                        mPortForwardedSessions.size()));
    }

    public synchronized void putSnippetExecutionResult(int sessionId, IndexHolder snippetResult) {
        mSnippetExecutionResults.put(sessionId, snippetResult);
    }

    @Override
    public void saveExecSession(long sessionId, ExecSession execSession) {
        execSessions.put((int) sessionId, execSession);
    }

    public void saveHostChainSession(long sessionId, HostChainSession hostChainSession) {
        mHostChainSessions.put((int) sessionId, hostChainSession);
    }

    @Override
    public void saveLibTermiusSftpSession(long sftpId, FileSystemSession fileSystemSession) {
        mLibTermiusSftpSessions.put((int) sftpId, fileSystemSession);
        updateNotification(NotificationType.NOTIFICATION_START_SFTP_SESSION);
    }

    /**
     * After storing, the notification is refreshed and the helper is told the set of connections
     * changed.
     */
    @Override
    public void savePFSession(long portForwardingId, PortForwardingSession portForwardingSession) {
        mPortForwardedSessions.put((int) portForwardingId, portForwardingSession);
        updateNotification(NotificationType.NOTIFICATION_START_PORT_FORWARDING);
        SessionManager.getInstance().portForwardingSessionHelper.notifyConnectionsChanged();
    }

    @Override
    public void saveTerminalSession(long terminalId, TerminalSession session, boolean isConnectedHere) {
        ConnectionHolder connectionHolder = mTerminalSessions.get((int) terminalId);
        if(connectionHolder == null) {
            connectionHolder = new ConnectionHolder();
            mTerminalSessions.put((int) terminalId, connectionHolder);
        }
        connectionHolder.setSession(session);
        LogFormatter.appendLogLine(SessionManager.getInstance().getRaceLogger(), "SessionStorageService",
                String.format("put session id %d in %s", terminalId,
                        SessionManager.getInstance().getSessionStorageServiceString()));
        if (isConnectedHere) {
            updateNotification(NotificationType.NOTIFICATION_START_CONNECTION);
        }
        SessionManager.getInstance().terminalSessionHelper.notifyConnectionsChanged();
    }

    /**
     * The event's id is the keep-alive time in milliseconds; a negative value disables the
     * countdown. It returns early when both the terminal and port-forwarding arrays are empty, or
     * when a timer already exists. Example: id 60000 with one terminal session open disconnects
     * all sessions after 60 seconds. The field is not cleared in onFinish, so no new countdown
     * starts until stopBackgroundTimer runs.
     */
    @Subscribe
    public void startBackgroundTimer(LongId longId) {
        long timeForKeepSessionAlive = longId.id;
        if(timeForKeepSessionAlive < 0L) {
            return;
        }
        boolean hasActiveSessions = mTerminalSessions.size() == 0 &&
                mPortForwardedSessions.size() == 0;
        if(hasActiveSessions || mCountDownTimer != null) {
            return;
        }
        mCountDownTimer = new CountDownTimer(timeForKeepSessionAlive, timeForKeepSessionAlive) {
            @Override
            public void onFinish() {
                disconnectAllSession();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // nothing
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Any SessionMarker event cancels the countdown and clears the field, allowing the next
     * startBackgroundTimer to create a new one.
     */
    @Subscribe
    public void stopBackgroundTimer(SessionMarker paramSessionMarker) {
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Only updates an existing holder; ids without one are ignored.
     */
    public void updateActiveConnection(int sessionId, ActiveConnection activeConnection) {
        ConnectionHolder connectionHolder = mTerminalSessions.get(sessionId);
        if (connectionHolder != null) {
            connectionHolder.setActiveConnection(activeConnection);
            mTerminalSessions.put(sessionId, connectionHolder);
        }
    }

    /**
     * With no sessions left, the service leaves the foreground (an exception there is reported to
     * Crashlytics and swallowed) and all notifications are cancelled; otherwise the summary is
     * rebuilt with the given type and the current counts.
     */
    public void updateNotification(NotificationType notificationType) {
        if(!mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true)) {
            return;
        }
        if(!isSessionsExisted()) {
            try {
                stopForeground(true);
            } catch (Exception ignored) {
                Crashlytics.logException(ignored);
            }
            mNotificationHelper.cancelAll();
            return;
        }
        startForeground(SessionNotifier.notificationId,
                mNotificationHelper.buildSummaryNotification(notificationType,
                        mTerminalSessions.size(),
                        mLibTermiusSftpSessions.size(),
                        mPortForwardedSessions.size()));
    }

    public void disconnectTerminalSession(Connection connection){
        SessionManager.getInstance().terminalSessionHelper.disconnectTerminalSession(connection);
    }

    /**
     * Shows a notification for one terminal session using its active connection's OS model type;
     * nothing is shown when the id has no active connection. Leaving the foreground is not wrapped
     * in a try here.
     */
    public void updateNotification(int sessionId) {
        if(!mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true)){
            return;
        }
        if(!isSessionsExisted()){
            stopForeground(true);
            mNotificationHelper.cancelAll();
            return;
        }
        BaseConnection baseConnection = getActiveConnection(sessionId);
        if (baseConnection != null) {
            mNotificationHelper.showTerminalNotification(baseConnection, sessionId,
                    baseConnection.getOsModelType());
        }
    }

    /**
     * Returned from onBind; getService gives bound clients this service instance directly.
     */
    public class SessionStorageServiceBinder extends Binder {
        public SessionStorageService getService() {
            return SessionStorageService.this;
        }
    }
}
