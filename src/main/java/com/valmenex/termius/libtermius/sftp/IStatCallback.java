package com.valmenex.termius.libtermius.sftp;

/**
 * Result of a stat request; errorCode is one of the Sftp.ERROR_* values.
 */
public interface IStatCallback {
    /**
     * Size, type and permission bits of the path, together in one value.
     */
    void onSuccess(FileAttributes attributes);

    void onError(int errorCode);
}
