/*
 * Gathers what a connection dialog needs into one object: the connection, the session id, an
 * optional chaining host, the action and message, three display flags, and a ResultReceiver for
 * answering back. action, message and resultReceiver are fixed at construction. The connection,
 * session id and chaining host are public and can be reassigned later. The flags and the receiver
 * are package-private, so only classes in this package can read them.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.os.ResultReceiver;

import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.server.auditor.ssh.client.models.connections.Connection;

public class ConnectionDialogInfo {

    public Connection connection;

    public int sessionId;

    public HostAppModel chainingHost;

    public final String action;

    public final String message;

    final ResultReceiver resultReceiver;

    boolean isTerminalSession;

    boolean isShowLogs;

    boolean isNested;

    /**
     * The parameter order differs from the field order: resultReceiver comes last here, after the
     * three flags.
     */
    public ConnectionDialogInfo(Connection connection, int sessionId, HostAppModel chainingHost,
                                String action, String message,
                                boolean isTerminalSession, boolean isShowLogs, boolean isNested,
                                ResultReceiver resultReceiver) {
        this.connection = connection;
        this.sessionId = sessionId;
        this.chainingHost = chainingHost;
        this.action = action;
        this.message = message;
        this.resultReceiver = resultReceiver;
        this.isTerminalSession = isTerminalSession;
        this.isShowLogs = isShowLogs;
        this.isNested = isNested;
    }

    @Override
    public String toString() {
        // isNested is left out of this text, so two instances that differ only in that flag print
        // the same.
        return "ConnectionDialogInfo{" +
                "connection=" + connection +
                ", sessionId=" + sessionId +
                ", chainingHost=" + chainingHost +
                ", action='" + action + '\'' +
                ", message='" + message + '\'' +
                ", isTerminalSession=" + isTerminalSession +
                ", isShowLogs=" + isShowLogs +
                ", receiver=" + resultReceiver +
                '}';
    }
}
