package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.events;

/**
 * Posted when the stored shortcut groups may have changed, so that keyboards showing them reload.
 */
public class ShortcutsRefreshEvent {
}
