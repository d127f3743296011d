/*
 * Adapts a port forwarding transport to the BaseSession lifecycle. One listener object is
 * registered on the transport when the session is built, and it forwards connect, disconnect and
 * failure to the base class's notify methods. A failed connect step is sent through that same
 * listener, so it is logged and reported the same way as a failure the transport raises itself.
 */
package com.valmenex.termius.libtermius.wrappers;


import app.terminal.session.SessionType;
import app.terminal.session.base.BaseSession;
import app.terminal.session2.Session;

/**
 * Background session of one port forwarding rule; the transport's state changes become the
 * session's notifications, a failure logged by its message first.
 */
public class PortForwardingSession extends BaseSession<PortForwardingSessionTransport> {

    private final Session.StateListener mOnTransportStateChanged = new Session.StateListener() {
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
            getSessionLogger().addMessage(e.getMessage());
            notifyFailed(e);
        }
    };

    public PortForwardingSession(PortForwardingSessionTransport transport) {
        super(SessionType.Background, transport);
        // Field initializers run after super() and before the constructor body, so the listener
        // passed here is never null.
        mTransport.setOnSessionTransportStateChanged(mOnTransportStateChanged);
    }

    @Override
    protected void onConnectProcessingFailed(Exception e) {
        // Reuses the transport listener so a connect-step failure is both logged and notified,
        // exactly like a transport failure.
        mOnTransportStateChanged.onFail(e);
    }

    @Override
    protected void onConnectProcessingSuccessful() {
    }

    @Override
    protected void onDisconnectProcessingSuccessful() {
    }
}
