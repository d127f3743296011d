/*
 * Creates the SFTP side panel as an SftpEditorFragment bound to the connection the controller
 * holds at that moment. The connection is read once, when the panel is built, so a later
 * setConnection on the controller does not reach a panel that already exists.
 */
package com.server.auditor.ssh.client.ssh.terminal.sftp;

import com.server.auditor.ssh.client.sftp.fragments.SftpEditorFragment;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.SidePanelController;

public class SftpPanelFactory implements SidePanelFactory {
    @Override
    public SidePanel createPanel(SidePanelController sidePanelController) {
        SftpEditorFragment fragment = new SftpEditorFragment();
        fragment.setConnection(sidePanelController.getConnection());
        return fragment;
    }
}
