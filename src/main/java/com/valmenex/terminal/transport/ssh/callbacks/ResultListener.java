/*
 * Callback that receives a key fingerprint and returns a boolean answer.
 */
package com.valmenex.terminal.transport.ssh.callbacks;

public interface ResultListener {
    boolean onResult(String keyFingerprint);
}
