/*
 * Declares a single getter for a shared flag as a boxed Boolean.
 */
package com.server.auditor.ssh.client.synchronization.api;

public interface Shareable {
    Boolean getShared();
}
