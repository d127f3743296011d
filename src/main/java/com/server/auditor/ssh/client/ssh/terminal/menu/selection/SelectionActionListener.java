package com.server.auditor.ssh.client.ssh.terminal.menu.selection;

/**
 * Carries out the actions of the terminal's selection menu on the selected text.
 */
public interface SelectionActionListener {
    void copyToClipboard(int id, CharSequence text);

    void searchGoogle(int itemId, String text);

    void searchServerFault(int itemId, String text);

    /**
     * Paste takes no text: it acts on the clipboard rather than on the selection.
     */
    void pasteFromClipboard();
}
