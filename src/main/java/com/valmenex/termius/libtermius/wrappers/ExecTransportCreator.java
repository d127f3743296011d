/*
 * The transport factory that ExecSessionCreator uses. It keeps one ExecCommand and, together with
 * the SshOptions held by its base class, builds a new ExecSessionTransport on each create() call.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.core.creation.transport.ssh.base.TransportCreator;

public class ExecTransportCreator extends TransportCreator<ExecSessionTransport> {

    private ExecCommand mCommand;

    public ExecTransportCreator(ExecCommand execCommand, SshOptions sshOptions) {
        super(sshOptions);
        mCommand = execCommand;
    }

    @Override
    public ExecSessionTransport create() {
        return new ExecSessionTransport(mSshOptions, mCommand);
    }
}
