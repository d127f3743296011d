/*
 * Called with the chosen snippet; SnippetsPanelFactory's handler ignores null.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import com.server.auditor.ssh.client.models.SnippetItem;

public interface SnippetSelectListener {
    void onSnippetSelected(SnippetItem snippet);
}
