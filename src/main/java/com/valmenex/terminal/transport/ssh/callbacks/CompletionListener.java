/*
 * Callback with one no-argument method signalling that an operation finished.
 */
package com.valmenex.terminal.transport.ssh.callbacks;

public interface CompletionListener {
    void onCompleted();
}
