package com.valmenex.terminal.transport.mosh;

import app.terminal.model.OsType;
import app.terminal.model.TerminalType;
import app.terminal.model.TransportType;
import app.terminal.session2.LogCollector;
import app.terminal.session2.TerminalSession;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Terminal transport over the native mosh client, which talks to the mosh server that an exec
 * session started, at its UDP port with its session key. Received bytes go to the output stream;
 * typed bytes and size changes go to the client. The client calls back onData, onContactChanged
 * (lost contact pauses the session, regained contact resumes it), onExit and onError.
 */
public class MoshClientSessionTransport extends TerminalSession {

    /**
     * Posted on the event bus when a mosh session pauses or resumes.
     */
    public static class OnPauseResumeMoshEvent {
    }

    private final String mHost;
    private final int mPort;
    private final String mKey;
    private final LogCollector mLogger = new LogCollector();
    private OutputStream mOutputStream;
    /**
     * Volatile because isConnected and the native callbacks touch it without holding the lock.
     */
    private volatile boolean mConnected;
    /**
     * Not touched by the Java code.
     */
    private long mObj;

    public MoshClientSessionTransport(String host, int port, String key) {
        super(TransportType.MOSH);
        mHost = host;
        mPort = port;
        mKey = key;
    }

    private native void start(String host, int port, String key, int columns, int rows);

    private native void sendData(byte[] data);

    private native void sendSize(int columns, int rows);

    private native void stop();

    @Override
    public synchronized void connect() {
        mLogger.addMessage("Connecting to " + mHost + ":" + mPort);
        // Until the view reports a size, the client starts at 80 columns by 24 rows.
        int columns = getWidth() > 0 ? getWidth() : 80;
        int rows = getHeight() > 0 ? getHeight() : 24;
        start(mHost, mPort, mKey, columns, rows);
        // Set only after start returns, so write and resize reach the client only once it has been
        // started.
        mConnected = true;
        notifyOnConnected();
    }

    @Override
    public synchronized void disconnect() {
        // stop runs only after a start. The flag is cleared by onExit or onError, not here.
        if (mConnected) {
            stop();
        }
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public LogCollector getLogger() {
        return mLogger;
    }

    @Override
    protected synchronized boolean resizeImpl(int rows, int columns, int width, int height) {
        // Size changes before connect are refused; connect passes the current size instead.
        if (!mConnected) {
            return false;
        }
        sendSize(columns, rows);
        return true;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType type) {
    }

    @Override
    public synchronized void write(byte[] bytes) {
        if (mConnected) {
            sendData(bytes);
        }
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    @Override
    public List<String> getHistoryCommands() {
        return new ArrayList<>();
    }

    @Override
    public OsType getOSType() {
        return OsType.Unknown;
    }

    private void onData(byte[] data) {
        // Output that arrives before an output stream is set is dropped.
        if (mOutputStream == null) {
            return;
        }
        try {
            mOutputStream.write(data);
            mOutputStream.flush();
        } catch (IOException e) {
            // A failed write is reported as a session failure rather than thrown into the native
            // client.
            notifyOnFail(e);
        }
    }

    private void onContactChanged(boolean inContact) {
        if (inContact) {
            notifyOnResume();
        } else {
            notifyOnPause();
        }
    }

    private void onExit() {
        mConnected = false;
        mLogger.addMessage("Disconnected");
        notifyOnDisconnected();
    }

    private void onError(String message) {
        mConnected = false;
        mLogger.addMessage(message);
        notifyOnFail(new Exception(message));
    }
}
