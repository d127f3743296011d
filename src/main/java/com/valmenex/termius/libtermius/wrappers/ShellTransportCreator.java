/*
 * Factory for ShellSessionTransport: the setters store OS-detection and history flags, environment
 * variables and PTY options. create() reads them together with the inherited SSH and agent
 * options. Setters must run before create(); unset flags stay false and unset objects are passed
 * as null.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.core.creation.transport.ssh.base.TransportCreator;

import app.terminal.session2.TerminalSession;

import java.util.Map;

public class ShellTransportCreator extends TransportCreator<TerminalSession> {

    private boolean mIsCanGetOsType;
    private boolean mIsCanParseHistory;
    private Map<String, String> mEnvVariables;
    private PtyOptions mPtyOptions;

    public ShellTransportCreator(SshOptions sshOptions) {
        super(sshOptions);
    }

    @Override
    public ShellSessionTransport create() {
        // Environment variables are applied after construction, on the new transport.
        ShellSessionTransport transport = new ShellSessionTransport(mSshOptions, mAgentOptions, mPtyOptions, mIsCanGetOsType, mIsCanParseHistory);
        transport.setEnvVariables(mEnvVariables);
        return transport;
    }

    public void setCanGetOsType(boolean mIsCanGetOsType) {
        this.mIsCanGetOsType = mIsCanGetOsType;
    }

    public void setCanParseHistory(boolean mIsCanParseHistory) {
        this.mIsCanParseHistory = mIsCanParseHistory;
    }

    public void setEnvVariables(Map<String, String> variables) {
        mEnvVariables = variables;
    }

    public void setPtyOptions(PtyOptions mPtyOptions) {
        this.mPtyOptions = mPtyOptions;
    }
}
