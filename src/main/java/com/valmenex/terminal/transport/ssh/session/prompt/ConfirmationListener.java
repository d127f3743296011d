/*
 * Callback for the two answers to a prompt: accept or decline.
 */
package com.valmenex.terminal.transport.ssh.session.prompt;

public interface ConfirmationListener {
    void accept();

    void decline();
}
