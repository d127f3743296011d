/*
 * Declares one getter that returns an integer id for each implementing type.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

public interface CryptoErrorInterface {
    int getId();
}
