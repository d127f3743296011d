/*
 * Shell kinds. OsReleaseParser.detectShell maps regex groups onto the first four constants by
 * position, so their order matters.
 */
package com.valmenex.terminal.transport.ssh.session.shell;

public enum ShellType {
    bash,
    zsh,
    ksh,
    sh,
    unknown
}
