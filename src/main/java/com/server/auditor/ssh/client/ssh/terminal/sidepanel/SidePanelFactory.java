package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

/**
 * Marker type for side panel factories.
 */
public interface SidePanelFactory {
}
