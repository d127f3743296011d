package com.valmenex.termius.libtermius.sftp;

/**
 * Result of an SFTP operation that returns no data; errorCode is one of the Sftp.ERROR_* values.
 */
public interface IGeneralCallback {
    void onSuccess();

    /**
     * Failures arrive as a code only; no message text or exception comes with them.
     */
    void onError(int errorCode);
}
