/*
 * Adapts an ExecSessionTransport to the generic BaseSession lifecycle. The transport reports
 * connect, disconnect, failure and metadata events to one listener held here, and that listener
 * turns each event into the matching BaseSession notification. Failures are written to the session
 * log first. A failed connect reported by the base class takes the same failure path.
 */
package com.valmenex.termius.libtermius.wrappers;

import app.terminal.model.OsType;
import app.terminal.listener.MetaDataListener;
import app.terminal.session.base.BaseSession;
import app.terminal.session.SessionType;

import java.util.List;

public class ExecSession extends BaseSession<ExecSessionTransport> {

    /**
     * The field initializer runs before the constructor body, so this listener is already non-null
     * when it is registered with the transport below.
     */
    private MetaDataListener mOnExecSessionTransportStateChanged = new MetaDataListener() {
        @Override
        public void onConnected() {
            notifyOnConnect();
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnect();
        }

        @Override
        public void onFail(Exception e) {
            // The exception message is logged as given, even if null, before the failure is
            // announced.
            getSessionLogger().addMessage(e.getMessage());
            notifyFailed(e);
        }

        @Override
        public void onMetaData() {
            notifyOnMetadataUpdate();
        }
    };

    public ExecSession(ExecSessionTransport transport) {
        super(SessionType.Exec, transport);
        mTransport = transport;
        mTransport.setOnExecSessionTransportStateChangedListerner(mOnExecSessionTransportStateChanged);
    }

    public List<String> getHistoryCommands() {
        return mTransport.getHistoryCommands();
    }

    public OsType getOSType() {
        return mTransport.getOSType();
    }

    @Override
    protected void onConnectProcessingFailed(Exception e) {
        // Going through onFail means a connect failure is logged and announced exactly as a
        // transport failure would be.
        mOnExecSessionTransportStateChanged.onFail(e);
    }

    @Override
    protected void onDisconnectProcessingSuccessful() {

    }

    @Override
    protected void onConnectProcessingSuccessful() {

    }
}
