/*
 * Contract for storing live sessions by long id, with one save method per session kind: terminal,
 * file-system, exec and port forwarding, the terminal one taking an extra boolean.
 */
package com.server.auditor.ssh.client.session.store;

import com.valmenex.termius.libtermius.wrappers.ExecSession;
import com.valmenex.termius.libtermius.wrappers.PortForwardingSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;

import app.terminal.session.TerminalSession;

public interface SessionStore {
    void saveTerminalSession(long sessionId, TerminalSession session, boolean b);
    void saveLibTermiusSftpSession(long sessionId, FileSystemSession fileSystemSession);
    void saveExecSession(long sessionId, ExecSession execSession);
    void savePFSession(long sessionId, PortForwardingSession portForwardingSession);
}
