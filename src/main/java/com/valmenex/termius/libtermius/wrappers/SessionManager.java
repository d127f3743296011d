/*
 * Acts as a process-wide singleton front for a bound SessionStorageService, through which
 * terminal, SFTP, exec, port-forwarding and host-chain sessions are created, looked up and closed.
 * Callers first call bindService; when Android delivers onServiceConnected, the service reference
 * is stored, a connected event is posted and any queued intent handlers are run. Until then, and
 * after onServiceDisconnected or clearSessionStorageServiceBinder, the forwarding methods do
 * nothing and lookups return null or a new empty list. Session ids come from counters kept in
 * shared preferences, and two StringBuilder logs collect trace lines that callers can fetch.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.utils.LogFormatter;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.session2.SessionListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.pincode.SaltedValue;
import com.server.auditor.ssh.client.session.store.ConnectionHolder;
import com.server.auditor.ssh.client.session.store.IndexHolder;
import com.server.auditor.ssh.client.settings2.ConnectionPreferences;
import com.server.auditor.ssh.client.settings2.TerminalSettings;
import com.server.auditor.ssh.client.utils.EventBusHolder;

import app.terminal.session.TerminalSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Implements ServiceConnection itself, so the same instance is handed to bindService and
 * unbindService and the binding callbacks update this singleton's state directly.
 */
public final class SessionManager implements ServiceConnection {

    private static final String TAG = "SessionManager";
    /**
     * Both counter keys store the last id handed out; a missing key reads as -1, so the first
     * allocated id is 0.
     */
    public static final String EXEC_SESSION_COUNTER_KEY = "exec_session_counter";
    public static final String TERMINAL_SESSION_COUNTER_KEY = "terminal_session_counter";

    /**
     * Marker event with no data, posted on the app event bus every time the service connects. It
     * is a non-static inner class, so each instance holds a reference to the manager.
     */
    public class OnSessionStorageServiceConnectedEvent {
    }

    /**
     * Created lazily by getInstance on first use.
     */
    private static SessionManager sInstance;
    /**
     * Only this helper receives sessionsRaceLogger, which the constructor hands to it.
     */
    TerminalSessionHelper terminalSessionHelper = new TerminalSessionHelper();
    PortForwardingSessionHelper portForwardingSessionHelper = new PortForwardingSessionHelper();
    SftpSessionHelper sftpSessionHelper = new SftpSessionHelper();
    ExecSessionHelper execSessionHelper = new ExecSessionHelper();
    HostChainSessionHelper hostChainSessionHelper = new HostChainSessionHelper();
    /**
     * Shared with terminalSessionHelper and returned by getRaceLogger, so lines written by either
     * side land in the same buffer.
     */
    private StringBuilder sessionsRaceLogger = new StringBuilder();
    /**
     * Gets a line through LogFormatter on binding events and on some connect and disconnect calls;
     * returned by getSessionManagerLogger.
     */
    private StringBuilder mSessionManagerLogger = new StringBuilder();
    private BlockingQueue<SshNavigationDrawerActivity.IntentActionHandler> mIntentHandlerBlockingQueue;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and
     * clearSessionStorageServiceBinder; every method checks it for null before forwarding.
     */
    SessionStorageService mSessionStorageService;

    public static SessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new SessionManager();
        }
        return sInstance;
    }


    private SessionManager() {
        // Capacity of five: a sixth enqueueIntentHandler call blocks in put until
        // performQueuedIntents polls a handler out.
        mIntentHandlerBlockingQueue = new ArrayBlockingQueue<>(5);
        terminalSessionHelper.setSessionsRaceLogger(sessionsRaceLogger);
    }

    public void closeHostChainSession(int hostChainComponentId) {
        if (mSessionStorageService != null)
            mSessionStorageService.closeHostChainSession(hostChainComponentId);

    }

    @Nullable
    public FileSystemSession getLibTermiusSftpSession(int sessionId) {
        if (mSessionStorageService != null)
            return mSessionStorageService.getLibTermiusSftpSession(sessionId);

        return null;
    }

    @Nullable
    public ConnectionHolder getTerminalConnectionHolder(int i) {
        // The missing service is only logged; the call still falls through and returns null rather
        // than throwing.
        if (mSessionStorageService == null) {
            Timber.e("getTerminalSession() and mSessionStorageService = null");
        }

        if (mSessionStorageService != null)
            return mSessionStorageService.getTerminalConnectionHolder(i);

        return null;
    }

    @Nullable
    public TerminalSession getTerminalSession(int id) {
        if (mSessionStorageService == null) {
            Timber.e("getTerminalSession() and mSessionStorageService = null");
        }

        if (mSessionStorageService != null)
            return mSessionStorageService.getTerminalSession(id);

        return null;
    }

    @Nullable
    public PortForwardingSession getPFSessionById(long id) {
        if (mSessionStorageService != null)
            return mSessionStorageService.getBackgroundSession(id);

        return null;
    }

    @NonNull
    public List<Integer> getTerminalSessionIds() {

        // Returns a fresh mutable empty list and records the fallback in the manager log; the SFTP
        // and port-forwarding id getters return an empty list without logging.
        if (mSessionStorageService == null) {
            LogFormatter.appendLogLine(mSessionManagerLogger, TAG, "getTerminalSessionIDs returns new ArrayList()");
            return new ArrayList<>();
        }
        return mSessionStorageService.getTerminalSessionIds();

    }

    public List<Integer> getSFTPSessionIds() {

        if (mSessionStorageService == null) {
            return new ArrayList<>();
        }
        return mSessionStorageService.getSftpSessionIds();

    }

    public void connectHostChainSession(List<Host> chain, LibTermiusInfoActivityController.InfoActivityRequest request) {

        if (mSessionStorageService != null)
            mSessionStorageService.createHostChainSession(chain, request);
    }

    public void connectSftpSession(Connection connection, int sessionId,
                                   SessionListener sessionListener) {
        Timber.d("--- start connect sftp session");
        LogFormatter.appendLogLine(mSessionManagerLogger, TAG, "connectSftpSession");
        if (mSessionStorageService != null)
            mSessionStorageService.createSftpSession(connection, sessionId, sessionListener);
    }

    public void disconnectSftpSession(long id,
                                      boolean removeSession) {
        if (mSessionStorageService != null)
            mSessionStorageService.disconnectSftpSession(id, removeSession);
    }

    public void disconnectAllSftpSessions() {
        if (mSessionStorageService != null)
            mSessionStorageService.disconnectAllSftpSessions();
    }

    /**
     * The flag is passed straight to the service, which decides whether sibling sessions of the
     * same connection are closed too.
     */
    public void disconnectTerminalSession(int id, boolean disconnectAllSessionOfConnection) {
        if (mSessionStorageService != null)
            mSessionStorageService.disconnectTerminalSession(id, disconnectAllSessionOfConnection);
    }

    public void disconnectAllTerminalSessions() {
        LogFormatter.appendLogLine(mSessionManagerLogger, TAG, "disconnectAllTerminalSessions");
        if (mSessionStorageService != null)
            mSessionStorageService.disconnectAllTerminalSessions();
    }

    public void disconnectTerminalSession(Connection connection) {
        LogFormatter.appendLogLine(mSessionManagerLogger, TAG, "removeTerminalSession");
        if (mSessionStorageService != null)
            mSessionStorageService.disconnectTerminalSession(connection);
    }

    public void connectTerminalSession(Connection connection,
                                       TerminalSettings terminalSettings,
                                       int sessionId,
                                       SessionListener sessionListener, boolean onBoarding,
                                       boolean createSSHServiceIfNotExist) {
        if (mSessionStorageService != null)
            mSessionStorageService.createTerminalSession(connection, terminalSettings, sessionId,
                    sessionListener, onBoarding, createSSHServiceIfNotExist);
    }

    public void connectExecSession(final Connection connection, ExecCommand command,
                                   SessionListener sessionListener,
                                   ConnectionPreferences connectionPreferences,
                                   boolean createSSHServiceIfNotExist) {

        if (mSessionStorageService != null)
            mSessionStorageService.createExecSession(connection, command, sessionListener,
                    connectionPreferences, createSSHServiceIfNotExist);
    }

    public void connectPFSession(Connection connection, IPFRule ipfRule, long pfRuleId) {
        if (mSessionStorageService != null)
            mSessionStorageService.createPortForwardingSession(connection, ipfRule, pfRuleId);
    }

    public void disconnectPFSession(long pfRuleId) {
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectPFRule(pfRuleId);
        }
    }

    public List<Integer> getPFSessionsIds() {
        if (mSessionStorageService == null) {
            return new ArrayList<>();
        }
        return mSessionStorageService.getPFRulesIds();
    }

    public void disconnectAllSessions() {
        LogFormatter.appendLogLine(mSessionManagerLogger, TAG, "disconnectAllSessions");
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectAllSession();
        }
    }

    /**
     * Calls a different service method from disconnectAllSessions but writes the same log text, so
     * the manager log cannot tell the two apart.
     */
    public void disconnectAllRemoteSessions() {
        LogFormatter.appendLogLine(mSessionManagerLogger, TAG, "disconnectAllSessions");
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectAllRemoteSessions();
        }
    }

    public boolean bindService(Context context) {
        try {
            // Returns false without binding when the context is an activity that is already
            // resumed.
            if (context instanceof AppCompatActivity && ((AppCompatActivity) context).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                return false;
            }
            if (mSessionStorageService == null) {
                // Binding uses flags 0, without BIND_AUTO_CREATE, so bindService alone will not
                // create the service; startService creates it and keeps it running apart from any
                // binding. Once a reference is held, only the bind is repeated.
                context.startService(new Intent(context, SessionStorageService.class));
                context.bindService(new Intent(context, SessionStorageService.class), this, 0);
            } else {
                context.bindService(new Intent(context, SessionStorageService.class), this, 0);
            }
            return true;
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Does not clear mSessionStorageService: Android calls onServiceDisconnected only when the
     * connection is lost, not on a normal unbind, so the reference stays until
     * clearSessionStorageServiceBinder.
     */
    public void unbindService(Context context) {
        if (mSessionStorageService != null) {
            LogFormatter.appendLogLine(mSessionManagerLogger, TAG, "unbindService");
            context.unbindService(this);
        }
    }


    public int allocateNextExecSessionId() {
        return allocateNextExecSessionId(null);
    }

    /**
     * The read, increment and write of the counter run under the monitor on this, so concurrent
     * callers never get the same counter value. Example: stored 4 becomes 5; with id null the
     * method returns 5, with id 9 it returns 9, and the counter still advances to 5. apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    public int allocateNextExecSessionId(@Nullable Integer id) {
        synchronized (this) {
            SharedPreferences sp = TermiusStorage.getInstance().getPreferences();
            int sessionId = sp.getInt(EXEC_SESSION_COUNTER_KEY, -1) + 1;
            sp.edit().putInt(EXEC_SESSION_COUNTER_KEY, sessionId).apply();
            id = id != null ? id : sessionId;
        }
        return id;
    }

    public int allocateNextTerminalSessionId(final Connection connection) {
        return allocateNextTerminalSessionId(null, connection);
    }

    /**
     * Same counter scheme under its own key, and additionally registers an ActiveConnection tagged
     * with the chosen id in the service; without a connected service only the id is allocated and
     * nothing is registered.
     */
    public int allocateNextTerminalSessionId(@Nullable Integer id, final Connection connection) {
        int sessionId;
        synchronized (this) {
            SharedPreferences sp = TermiusStorage.getInstance().getPreferences();
            sessionId = sp.getInt(TERMINAL_SESSION_COUNTER_KEY, -1) + 1;
            sp.edit().putInt(TERMINAL_SESSION_COUNTER_KEY, sessionId).apply();
            id = id != null ? id : sessionId;
            ActiveConnection activeConnection = new ActiveConnection(connection);
            activeConnection.setId(id);
            if (mSessionStorageService != null)
                mSessionStorageService.allocateTerminalSessionId(id, activeConnection);
        }
        // Logs the counter value, which is not the returned id when the caller supplied one.
        Timber.d("allocateNextTerminalSessionId for %s; return sessionId = %d", connection.getHost(), sessionId);
        return id;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        LogFormatter.appendLogLine(mSessionManagerLogger, TAG, "onServiceConnected");
        mSessionStorageService = (((SessionStorageService.SessionStorageServiceBinder) service).getService());
        mSessionStorageService.cancelPendingStop();
        EventBusHolder.getEventBus().post(new OnSessionStorageServiceConnectedEvent());
        performQueuedIntents();
    }


    public String getSessionStorageServiceString() {
        return (mSessionStorageService != null) ? mSessionStorageService.toString()
                : "SessionStorageService is null";
    }

    public boolean isSessionStorageServiceNull() {
        return mSessionStorageService == null;
    }

    public StringBuilder getRaceLogger() {
        return sessionsRaceLogger;
    }

    /**
     * With no service it returns a new empty CopyOnWriteArrayList, so callers can iterate safely
     * either way.
     */
    public synchronized List<ActiveConnection> getActiveTerminalConnection() {

        if (mSessionStorageService == null) {
            Timber.e("getActiveTerminalConnection() and mSessionStorageService  = null");
            return new CopyOnWriteArrayList<>();
        }

        return mSessionStorageService.getActiveTerminalConnection();
    }


    /**
     * Null when no service is connected or when the service has no connection for that id.
     */
    public ActiveConnection getActiveConnection(int sessionId) {

        if (mSessionStorageService == null) {
            Timber.e("getTerminalSession() and mSessionStorageService = null");
        }

        ActiveConnection connection = null;

        if (mSessionStorageService != null)
            connection = mSessionStorageService.getActiveConnection(sessionId);

        return connection;
    }

    public void putSnippetExecutionResult(int requestId, IndexHolder holder) {
        if (mSessionStorageService != null)
            mSessionStorageService.putSnippetExecutionResult(requestId, holder);
    }

    /**
     * The same as session storage service method with same name
     *
     * @param requestId
     */
    public IndexHolder getSnippetExecutionResult(int requestId) {
        // Returns null when no service is connected.
        if (mSessionStorageService != null)
            return mSessionStorageService.getSnippetExecutionResult(requestId);

        return null;
    }

    public void updateActiveConnection(int id, ActiveConnection activeConnection) {
        if (mSessionStorageService != null)
            mSessionStorageService.updateActiveConnection(id, activeConnection);
    }

    public void updateNotification(int connectionId) {
        if (mSessionStorageService != null) {
            mSessionStorageService.updateNotification(connectionId);
        }
    }

    /**
     * Only asks the service to open its notification; nothing happens while no service is
     * connected.
     */
    public void startForeground() {
        if (mSessionStorageService != null) {
            mSessionStorageService.openNotification();
        }
    }

    public void stopForeground() {
        if (mSessionStorageService != null) {
            mSessionStorageService.closeNotification();
        }
    }

    public void enqueueIntentHandler(SshNavigationDrawerActivity.IntentActionHandler handler) {
        // The constructor already creates the queue, so this branch only recreates it if the field
        // was found null.
        if (mIntentHandlerBlockingQueue == null) {
            mIntentHandlerBlockingQueue = new ArrayBlockingQueue<SshNavigationDrawerActivity.IntentActionHandler>(5);
        }
        try {
            // Blocks while five handlers are waiting; if the thread is interrupted the handler is
            // not queued and only a stack trace is printed.
            mIntentHandlerBlockingQueue.put(handler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Handlers run immediately only when a service is connected; otherwise they stay queued
        // until onServiceConnected drains them.
        synchronized (this) {
            if (mSessionStorageService != null) {
                performQueuedIntents();
            }
        }
    }

    public void performQueuedIntents() {
        // Salted form of true, passed to secureStorage.get as the value to use with the stored
        // key. The loop keeps running handlers while the queue is not empty and the parsed flag is
        // false; once it parses as true, the remaining handlers stay queued for a later call.
        final byte[] defaultValueBytes = SaltedValue.saltedValue(true, "6170705F6C6F636B6564").getBytes(kotlin.text.Charsets.UTF_8);
        SecureStorage secureStorage = TermiusStorage.getInstance().getSecureStorage();
        // The lock state is read again before each handler runs
        while (!mIntentHandlerBlockingQueue.isEmpty() && !SaltedValue.parseSaltedBoolean(
                new String(secureStorage.get("6170705F6C6F636B6564", defaultValueBytes), kotlin.text.Charsets.UTF_8),
                "6170705F6C6F636B6564",
                true
        )) {
            // poll can still return null if another thread emptied the queue after the isEmpty
            // check, hence the null check below.
            SshNavigationDrawerActivity.IntentActionHandler intentActionHandler = mIntentHandlerBlockingQueue.poll();
            if (intentActionHandler != null) {
                // Runs on the calling thread, and while holding the monitor on this when called
                // from onServiceConnected or enqueueIntentHandler.
                intentActionHandler.handleIntent();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogFormatter.appendLogLine(mSessionManagerLogger, TAG, "onServiceDisconnected");
        mSessionStorageService = null;
    }

    public StringBuilder getSessionManagerLogger() {
        return mSessionManagerLogger;
    }

    /**
     * Drops the reference without unbinding, so later calls behave as if no service were connected
     * until Android calls onServiceConnected again.
     */
    public void clearSessionStorageServiceBinder() {
        Timber.d("clearSessionStorageServiceBinder");
        mSessionStorageService = null;
    }
}
