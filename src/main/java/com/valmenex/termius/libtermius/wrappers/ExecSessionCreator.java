/*
 * Builds an ExecSession from a transport made by the given creator and registers it in the session
 * store under the given id before returning it.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.session.creation.AbstractSessionCreator;
import com.server.auditor.ssh.client.session.creation.SessionCreator;
import com.server.auditor.ssh.client.session.store.SessionStore;

public class ExecSessionCreator extends AbstractSessionCreator<ExecSession, ExecSessionTransport> {

    public ExecSessionCreator(long id, SessionStore sessionStore, SessionCreator<ExecSessionTransport> sessionCreator) {
        super(id, sessionStore, sessionCreator);
    }

    @Override
    protected ExecSession createImpl(long id, SessionStore sessionStore, SessionCreator<ExecSessionTransport> creator) {
        ExecSessionTransport transport = creator.create();

        ExecSession session = new ExecSession(transport);

        // The save happens before the return, so the session can be found by id as soon as the
        // caller holds it, even before it connects.
        sessionStore.saveExecSession(id, session);

        return session;
    }
}
