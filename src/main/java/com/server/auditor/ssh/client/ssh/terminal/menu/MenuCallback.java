/*
 * Receives actions picked from the terminal selection menu, each with the id the selection manager
 * returned while reading the selected text.
 */
package com.server.auditor.ssh.client.ssh.terminal.menu;

public interface MenuCallback {
    void onCopy(int id, CharSequence selected);
    void onPaste();
    void onGoogleSearch(int id, String selected);
    void onServerFaultSearch(int id, String selected);
}
