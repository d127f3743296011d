package com.server.auditor.ssh.client.sftp.fragments;

/**
 * Lists the pane's current directory again, with its visibility mode, once a change (such as a new
 * storage class) has been made on the server.
 */
class PaneRefreshTask implements Runnable {
    private final SftpFileSystemFragment pane;

    PaneRefreshTask(SftpFileSystemFragment pane) {
        this.pane = pane;
    }

    @Override
    public void run() {
        // The pane may have lost its session by the time this runs; then nothing is listed.
        if (pane.getSftpSession() != null) {
            pane.getSftpSession().ls(pane.getVisibilityMode());
        }
    }
}
