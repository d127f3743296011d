/*
 * Subclasses LogCollector without adding or overriding any members.
 */
package com.valmenex.terminal.transport.ssh.session.log;

import app.terminal.session2.LogCollector;

public class SshLogCollector extends LogCollector {
}
