/*
 * Builds a FileSystemSession for a host id. It gets a transport from the given creator and wraps
 * it in a new session. It then sets the id as the session's host id and saves the session in the
 * store under that same id before returning it.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.server.auditor.ssh.client.session.creation.AbstractSessionCreator;
import com.server.auditor.ssh.client.session.creation.SessionCreator;
import com.server.auditor.ssh.client.session.store.SessionStore;

public class FileSystemSessionCreator extends AbstractSessionCreator<FileSystemSession, FileSystemSessionTransport> {
    public FileSystemSessionCreator(long id, SessionStore store, SessionCreator<FileSystemSessionTransport> transportCreator) {
        super(id, store, transportCreator);
    }

    @Override
    protected FileSystemSession createImpl(
            long id,
            SessionStore store,
            SessionCreator<FileSystemSessionTransport> creator
    ) {
        FileSystemSessionTransport transport = creator.create();
        FileSystemSession session = new FileSystemSession(transport);
        session.setHostId(id);
        // The store key and the session's host id are always the same id.
        store.saveLibTermiusSftpSession(id, session);
        return session;
    }
}
