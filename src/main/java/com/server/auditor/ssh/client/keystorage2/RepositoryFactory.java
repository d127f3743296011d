/*
 * Empty marker interface for factories that create preference repositories.
 */
package com.server.auditor.ssh.client.keystorage2;

public interface RepositoryFactory {
}
