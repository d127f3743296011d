/*
 * Lists three modifier values: Alt, Ctrl and AC.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier;

public enum ModifierKey {
    Alt, Ctrl, AC
}
