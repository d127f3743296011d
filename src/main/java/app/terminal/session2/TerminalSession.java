/*
 * Adds terminal details on top of Session: a transport fixed at construction, a terminal type that
 * defaults to VT100, and the size in characters. Lifecycle events go to a separate
 * TerminalListener, which also receives metadata, pause and resume. The notify overrides use only
 * that listener and never call the base versions. So a listener stored in Session's field gets
 * nothing through them.
 */
package app.terminal.session2;

import app.terminal.listener.TerminalListener;
import app.terminal.model.OsType;
import app.terminal.model.TerminalType;
import app.terminal.model.TransportType;
import app.terminal.session.SessionType;

import java.io.OutputStream;
import java.util.List;

public abstract class TerminalSession extends Session {
    private TerminalType mTerminalSessionType = TerminalType.VT100;
    private final TransportType mTransportType;
    /**
     * Distinct from Session's listener field; all notify methods of this class report only to this
     * one.
     */
    private TerminalListener mOnTransportStateChangedListener;

    /**
     * Width and height in characters, both 0 until the first resize that resizeImpl accepts.
     */
    private int mWidth;
    private int mHeight;

    protected TerminalSession(TransportType transportType) {
        super(SessionType.Terminal);
        mTransportType = transportType;
    }

    /**
     * Returns whether the new size took effect; only a true result updates the stored width and
     * height.
     */
    protected abstract boolean resizeImpl(int widthInPixels,
                                          int heightInPixels,
                                          int widthInCharacters,
                                          int heightInCharacters);

    /**
     * Called before the stored type changes, so getTerminalSessionType still returns the old value
     * inside it.
     */
    protected abstract void onTerminalSessionTypeUpdate(final TerminalType type);

    public abstract void write(byte[] bytes);

    public abstract void setOutputStream(final OutputStream outputStream);

    public abstract List<String> getHistoryCommands();

    public abstract OsType getOSType();

    public final int getHeight() {
        return mHeight;
    }

    public final TerminalType getTerminalSessionType() {
        return mTerminalSessionType;
    }

    public final TransportType getTransportType() {
        return mTransportType;
    }

    public final int getWidth() {
        return mWidth;
    }

    @Override
    protected void notifyOnConnected() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onConnected();
        }
    }

    @Override
    protected void notifyOnDisconnected() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onDisconnected();
        }
    }

    @Override
    protected void notifyOnFail(Exception e) {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onFail(e);
        }
    }

    protected void notifyOnMetadata() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onMetaData();
        }
    }

    protected void notifyOnPause() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onPause();
        }
    }

    protected void notifyOnResume() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onResume();
        }
    }

    /**
     * For resize(800, 600, 80, 24) with resizeImpl returning true, getWidth becomes 80 and
     * getHeight 24. On false the previous size stays and the pixel values are never stored.
     */
    public final void resize(int widthInPixels,
                             int heightInPixels,
                             int widthInCharacters,
                             int heightInCharacters) {
        if (resizeImpl(widthInPixels, heightInPixels, widthInCharacters, heightInCharacters)) {
            mWidth = widthInCharacters;
            mHeight = heightInCharacters;
        }
    }

    public final void setOnTransportStateChangedListener(TerminalListener listener) {
        mOnTransportStateChangedListener = listener;
    }

    /**
     * If the hook throws, the stored terminal type keeps its old value.
     */
    public final void setTerminalSessionType(final TerminalType terminalSessionType) {
        onTerminalSessionTypeUpdate(terminalSessionType);
        mTerminalSessionType = terminalSessionType;
    }
}
