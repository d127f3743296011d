/*
 * Immutable wrapper holding one string label, set once at construction.
 */
package com.server.auditor.ssh.client.session.model;

public class SessionLabel {
    public final String label;

    public SessionLabel(String label) {
        this.label = label;
    }
}
