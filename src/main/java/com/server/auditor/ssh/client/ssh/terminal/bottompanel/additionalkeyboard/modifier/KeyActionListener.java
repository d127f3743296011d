/*
 * Callback contract for sending a key value as is, with Ctrl, or with Alt.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier;

public interface KeyActionListener {
    void onKeySent(String value);
    void onCtrlKeySent(String value);
    void onAltKeySent(String value);
}
