/*
 * A do-nothing terminal session for the given transport. Connecting, disconnecting, writing,
 * resizing and type changes have no effect, and it always reports itself as disconnected with an
 * Android OS type. Its history is always empty.
 */
package app.session.base;

import app.terminal.session2.LogCollector;
import app.terminal.session2.TerminalSession;
import app.terminal.model.OsType;
import app.terminal.model.TerminalType;
import app.terminal.model.TransportType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class NullTerminalSession extends TerminalSession {
    public NullTerminalSession(TransportType transportType) {
        super(transportType);
    }

    @Override
    public void connect() throws Exception {

    }

    @Override
    public void disconnect() throws Exception {

    }

    @Override
    protected boolean resizeImpl(int rows, int columns, int widthInPixels, int heightInPixels) {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void setOutputStream(OutputStream stream) {

    }

    @Override
    public void write(byte[] data) {

    }

    @Override
    public List<String> getHistoryCommands() {
        return new ArrayList<>();
    }

    @Override
    public LogCollector getLogger() {
        // A new LogCollector is built on each call, so nothing logged through one returned
        // instance can be seen through the next.
        return new LogCollector();
    }

    @Override
    public OsType getOSType() {
        return OsType.Android;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType type) {

    }
}
