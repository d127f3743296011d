/*
 * Contract for a holder of a terminal font size that refreshes attached views; BellViewModel
 * implements it and calls onRefresh at once.
 */
package com.server.auditor.ssh.client.ssh.terminal;

public interface TerminalFontView {
    void attachView(ViewListener listener);

    float getFontSize();

    void setFontSize(float size);

    interface ViewListener {
        void onRefresh();
    }
}
