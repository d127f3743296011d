/*
 * The kinds of knocking step: TCP, UDP, or a pause between knocks.
 */
package com.server.auditor.ssh.client.knocking;

public enum Protocol {
    TCP,
    UDP,
    Pause
}
