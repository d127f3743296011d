/*
 * Template for building sessions: create checks the id, then hands the id, the store and the inner
 * creator to the subclass's createImpl. The generic type T is the session returned, and C is the
 * type produced by the inner SessionCreator. All three values are fixed at construction and passed
 * on unchanged.
 */
package com.server.auditor.ssh.client.session.creation;

import app.terminal.session.base.BaseSession;
import app.terminal.session2.Session;
import com.server.auditor.ssh.client.session.store.SessionStore;

import java.io.IOException;

public abstract class AbstractSessionCreator<T extends BaseSession, C extends Session> {
    private long sessionId;
    private SessionStore mSessionStorage;
    private SessionCreator<C> mCreator;

    protected AbstractSessionCreator(long sessionId, SessionStore sessionStorage, SessionCreator<C> creator) {
        this.sessionId = sessionId;
        mSessionStorage = sessionStorage;
        mCreator = creator;
    }

    public final T create() throws IOException {
        // Only negative ids are rejected here, with an IllegalArgumentException thrown before
        // createImpl runs.
        if (sessionId < 0) {
            throw new IllegalArgumentException("ID of connection can not be less or equals than 0");
        }

        return createImpl(sessionId, mSessionStorage, mCreator);
    }

    protected abstract T createImpl(long sessionId, SessionStore sessionStorage, SessionCreator<C> creator) throws IOException;
}
