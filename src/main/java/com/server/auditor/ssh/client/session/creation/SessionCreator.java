/*
 * Generic factory interface whose create method returns a session of type T.
 */
package com.server.auditor.ssh.client.session.creation;

import app.terminal.session2.Session;

public interface SessionCreator<T extends Session> {
    T create();
}
