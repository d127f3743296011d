/*
 * Plugs the SFTP transport into the transport-creation base class: each create call builds a new
 * SftpSessionTransport from the SSH options given to the constructor.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.core.creation.transport.ssh.base.TransportCreator;

public class SftpTransportCreator extends TransportCreator<FileSystemSessionTransport> {

    public SftpTransportCreator(SshOptions sshOptions) {
        super(sshOptions);
    }

    @Override
    public FileSystemSessionTransport create() {
        return new SftpSessionTransport(mSshOptions);
    }
}
