/*
 * Contract for creating side panels by kind, attaching a panel container with its toggle button,
 * updating the layout width and naming the default kind.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import android.view.View;
import android.view.ViewGroup;

public interface SidePanelManager {
    /**
     * The three kinds of side panel that createPanel can be asked for.
     */
    enum PanelType {
        Snippets,
        Sftp,
        QC;
    }

    SidePanel createPanel(PanelType type);
    void attachPanel(ViewGroup panel, View toggleButton);
    void updateLayoutWidth();
    PanelType getDefaultPanelType();
}
