/*
 * Owns a session's transport and lifecycle for subclasses. The constructor requires a non-null
 * transport whose session type matches. connect creates the Handler that every notify method posts
 * to, records the start time and starts the transport, sending any failure to
 * onConnectProcessingFailed. disconnect runs at most once, calling the transport and then the
 * subclass cleanup hook before recording the end time. Listener calls arrive on the thread that
 * called connect and are skipped when no listener is set.
 */
package app.terminal.session.base;

import android.os.Handler;

import app.terminal.session.state.SessionStateListener;
import app.terminal.session.SessionType;
import app.terminal.session2.LogCollector;
import app.terminal.session2.Session;
import com.valmenex.terminal.utils.logging.ExceptionReporter;

import java.util.Calendar;
import java.util.Date;

/**
 * Represents base session entity
 */

public abstract class BaseSession<T extends Session> {
    /**
     * Once true, disconnect returns at once; it is set by the first disconnect call or by
     * setDisconnectStarted.
     */
    private boolean mDisconnectStarted = false;
    private SessionType mType;
    protected T mTransport;
    private SessionStateListener mOnSessionStateChanged;
    private Date mStartTime;
    private Date mEndTime;
    /**
     * Created in connect, so the notify methods must not run before connect.
     */
    private Handler mConnectHandler;

    protected BaseSession(SessionType type, T transport) {
        if (transport == null) {
            throw new IllegalArgumentException("Transport may not be null!");
        }

        if (transport.getSessionType() != type) {
            throw new IllegalArgumentException("Type of transport is incompatible!");
        }

        mType = type;
        mTransport = transport;
    }

    private Date getCurrentDateTime() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Establishes connection
     */
    public final boolean connect() {
        // new Handler() binds to the calling thread's Looper, so connect must run on a thread that
        // has one; the handler is replaced even when the method then returns false.
        mConnectHandler = new Handler();
        if (mTransport.isConnected()) {
            // An already connected transport gives false; otherwise the result is true even when
            // the connect attempt failed.
            return false;
        }

        try {
            mStartTime = getCurrentDateTime();
            mTransport.connect();
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
            timber.log.Timber.e(e);
            // Failures are reported and then passed to the subclass instead of being thrown to the
            // caller.
            onConnectProcessingFailed(e);
        }
        return true;
    }

    /**
     * Disconnect transport
     */
    public final void disconnect() throws Exception {
        if (mTransport == null || mDisconnectStarted){
            return;
        }

        // Set before the transport call, so if that call throws, later disconnect calls are still
        // no-ops, while the cleanup hook and end time are skipped.
        mDisconnectStarted = true;

        mTransport.disconnect();
        
        // For TerminalSession, this stops the parser and writer threads and closes the reader.
        onDisconnectProcessingSuccessful();

        mEndTime = getCurrentDateTime();
    }

    public final Date getSessionEndTime(){
        return mEndTime;
    }

    public LogCollector getSessionLogger(){
        return mTransport.getLogger();
    }

    public final Date getSessionStartTime(){
        return mStartTime;
    }

    public SessionType getType() {
        return mType;
    }

    public final boolean isConnected() {
        return mTransport.isConnected();
    }

    protected void notifyFailed(final Exception e){
        // The listener is read when the runnable runs, so one set after the post still receives
        // the event.
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null){
                    mOnSessionStateChanged.onFailed(e);
                }
            }
        });
    }

    protected void notifyOnConnect(){
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onConnect();
                }
            }
        });
    }

    protected void notifyOnDisconnect(){
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onDisconnect();
                }
            }
        });
    }

    protected void notifyOnMetadataUpdate() {
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onMetadataUpdate();
                }
            }
        });
    }

    protected void notifyOnPause(){
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onPause();
                }
            }
        });
    }

    protected void notifyOnResume(){
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onResume();
                }
            }
        });
    }

    protected abstract void onConnectProcessingFailed(Exception ex);
    protected abstract void onConnectProcessingSuccessful();
    protected abstract void onDisconnectProcessingSuccessful();

    /**
     * Lets later disconnect calls return without touching the transport or running cleanup.
     */
    public final void setDisconnectStarted(){
        mDisconnectStarted = true;
    }

    public final void setOnSessionStateChangedListener(SessionStateListener onSessionStateChanged) {
        mOnSessionStateChanged = onSessionStateChanged;
    }
}
