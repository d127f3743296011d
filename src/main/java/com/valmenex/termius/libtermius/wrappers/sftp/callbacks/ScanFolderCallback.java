package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

/**
 * Told once a recursive folder scan has listed every level.
 */
public interface ScanFolderCallback {
    /**
     * There is no error form, so a failed scan cannot be reported through this callback.
     */
    void scanFinished();
}
