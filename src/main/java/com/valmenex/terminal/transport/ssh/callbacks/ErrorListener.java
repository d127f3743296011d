/*
 * Callback that reports an error as a domain, a numeric code and a message.
 */
package com.valmenex.terminal.transport.ssh.callbacks;

public interface ErrorListener {
    void onError(int domain, int code, String message);
}
