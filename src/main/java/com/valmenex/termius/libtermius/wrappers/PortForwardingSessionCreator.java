package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.session.creation.AbstractSessionCreator;
import com.server.auditor.ssh.client.session.creation.SessionCreator;
import com.server.auditor.ssh.client.session.store.SessionStore;

/**
 * Builds a port forwarding session around a fresh transport and registers it in the store under
 * the rule's id.
 */
public class PortForwardingSessionCreator extends AbstractSessionCreator<PortForwardingSession, PortForwardingSessionTransport> {

    public PortForwardingSessionCreator(long id, SessionStore sessionStore, SessionCreator<PortForwardingSessionTransport> sessionCreator) {
        super(id, sessionStore, sessionCreator);
    }

    @Override
    protected PortForwardingSession createImpl(long id, SessionStore sessionStore, SessionCreator<PortForwardingSessionTransport> creator) {
        // Each call takes a transport from the creator and wraps it in a new session.
        PortForwardingSession session = new PortForwardingSession(creator.create());
        // Stored under the id before it is returned, so the store holds the session whether or not
        // the caller connects it.
        sessionStore.savePFSession(id, session);
        return session;
    }
}
