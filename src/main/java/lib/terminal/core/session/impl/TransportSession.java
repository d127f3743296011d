/*
 * Runs a terminal session over a TelnetClient whose events arrive through one
 * TelnetChannelCallback. connect() installs that callback on the options and starts a new client.
 * Connect and disconnect events flip the connected flag, log a line and raise the session's
 * notifications. Disconnect and error events also dispose the client, after which write and resize
 * do nothing until the next connect().
 */
package lib.terminal.core.session.impl;

import com.valmenex.termius.libtermius.TelnetClient;
import com.valmenex.termius.libtermius.wrappers.options.TelnetChannelCallback;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;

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
 * Terminal transport over the native telnet client: received bytes go to the output stream set
 * with setOutputStream, typed bytes and size changes go to the client, and the client's events
 * become the session's state callbacks.
 */
public class TransportSession extends TerminalSession {
    private final TelnetOptions telnetOptions;
    private final LogCollector logger = new LogCollector();
    private TelnetClient telnetClient;
    private OutputStream outputStream;
    /**
     * The callbacks write this flag without the lock and isConnected reads it without the lock, so
     * volatile makes each change visible to the next reader.
     */
    private volatile boolean connected;

    private final TelnetChannelCallback channelCallback = new TelnetChannelCallback() {
        @Override
        public void onConnect() {
            connected = true;
            logger.addMessage("Connected to " + telnetOptions.getHost() + ":" + telnetOptions.getPort());
            notifyOnConnected();
        }

        @Override
        public void onData(byte[] data) {
            // Bytes that arrive before setOutputStream has been called are dropped, not buffered.
            if (outputStream == null) {
                return;
            }
            try {
                outputStream.write(data);
                outputStream.flush();
            } catch (IOException e) {
                // A failed write is reported as a failure, but the client is neither closed nor
                // released.
                notifyOnFail(e);
            }
        }

        @Override
        public void onDisconnect() {
            connected = false;
            logger.addMessage("Disconnected");
            // The client is released here rather than in disconnect(), so its native side is freed
            // whether the session closed on request or on the remote end.
            releaseClient();
            notifyOnDisconnected();
        }

        @Override
        public void onError(int type, int code, String message) {
            connected = false;
            logger.addMessage(message);
            releaseClient();
            notifyOnFail(new Exception(message));
        }
    };

    public TransportSession(TransportType transportType, TelnetOptions telnetOptions) {
        super(transportType);
        this.telnetOptions = telnetOptions;
    }

    /**
     * Nulling the field after dispose is what makes write and resizeImpl stop sending to a
     * disposed client.
     */
    private synchronized void releaseClient() {
        if (telnetClient != null) {
            telnetClient.dispose();
            telnetClient = null;
        }
    }

    @Override
    public synchronized void connect() {
        // The callback must be on the options before the client connects, or the first events
        // would have no receiver.
        telnetOptions.setTelnetChannelCallback(channelCallback);
        logger.addMessage("Connecting to " + telnetOptions.getHost() + ":" + telnetOptions.getPort());
        telnetClient = new TelnetClient();
        telnetClient.connect(telnetOptions);
    }

    @Override
    public synchronized void disconnect() {
        if (telnetClient != null) {
            // close() only asks the client to close; connected stays true and the client stays
            // held until onDisconnect or onError runs.
            telnetClient.close();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    protected synchronized boolean resizeImpl(int rows, int cols, int width, int height) {
        if (!connected || telnetClient == null) {
            return false;
        }
        // The client takes columns before rows, the reverse of this method's parameters; the pixel
        // width and height are not sent.
        telnetClient.sendSize(cols, rows);
        return true;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType type) {
    }

    @Override
    public synchronized void write(byte[] bytes) {
        if (connected && telnetClient != null) {
            telnetClient.sendData(bytes);
        }
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public List<String> getHistoryCommands() {
        // A new empty list is returned each time, so this transport never supplies command
        // history.
        return new ArrayList<>();
    }

    @Override
    public OsType getOSType() {
        return OsType.Unknown;
    }

    @Override
    public LogCollector getLogger() {
        return logger;
    }
}
