package com.server.auditor.ssh.client.sftp.fragments;

/**
 * The answer to a runtime permission request, handed by the activity that received it to the SFTP
 * panel over the event bus.
 */
public class PermissionResultEvent {
    private final int requestCode;
    /**
     * The arrays are kept as passed, not copied. Entries at the same index belong together.
     */
    private final String[] permissions;
    private final int[] grantResults;

    public PermissionResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int[] getGrantResults() {
        return grantResults;
    }
}
