package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.SidePanelController;

/**
 * Builds one kind of side panel for the terminal's side panel controller.
 */
public interface SidePanelFactory {
    SidePanel createPanel(SidePanelController sidePanelController);
}
