/*
 * Base for connectable sessions with a session type fixed at construction. Subclasses supply
 * connect, disconnect, isConnected and the logger. They report transitions through the protected
 * notify methods, which forward to the single StateListener field.
 */
package app.terminal.session2;

import app.terminal.session.SessionType;

public abstract class Session {
    /**
     * Protected so subclasses can set it; while it is null every notify method below does nothing.
     */
    protected StateListener mOnSessionTransportStateChanged;

    public abstract void connect() throws Exception;

    public abstract void disconnect() throws Exception;

    public abstract boolean isConnected();

    public abstract LogCollector getLogger();

    private SessionType mSessionType;

    protected Session(SessionType sessionType) {
        this.mSessionType = sessionType;
    }

    public SessionType getSessionType() {
        return mSessionType;
    }

    protected void notifyOnConnected() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onConnected();
        }
    }

    protected void notifyOnDisconnected() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onDisconnected();
        }
    }

    protected void notifyOnFail(Exception e) {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onFail(e);
        }
    }

    public interface StateListener {
        void onConnected();

        void onDisconnected();

        void onFail(Exception e);
    }
}
