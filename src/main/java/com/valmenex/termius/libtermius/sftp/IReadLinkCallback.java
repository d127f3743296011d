package com.valmenex.termius.libtermius.sftp;

/**
 * Result of resolving a path (a link target or a real path); errorCode is one of the
 * Sftp.ERROR_* values.
 */
public interface IReadLinkCallback {
    /**
     * The resolved path, for both a link target and a real-path request.
     */
    void onSuccess(String path);

    void onError(int errorCode);
}
