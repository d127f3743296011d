/*
 * Receives reported throwables, optionally with a message, and category/action pairs.
 */
package com.valmenex.terminal.utils.logging;

public interface ReporterCallback {
    void reportException(Throwable throwable);
    void reportExceptionWithMessage(Throwable throwable, String message);
    void reportAction(String category, String Action);
}
