package com.server.auditor.ssh.client.callbacks;

/**
 * Marks an activity that hosts file choosing screens.
 */
public interface FileChooserListener {
}
