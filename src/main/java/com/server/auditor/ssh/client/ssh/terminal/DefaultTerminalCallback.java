/*
 * Carries no data; an instance serves only as an event posted on the event bus.
 */
package com.server.auditor.ssh.client.ssh.terminal;

public final class DefaultTerminalCallback {
}
