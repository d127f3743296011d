package com.valmenex.termius.libtermius.sftp;

/**
 * Result of listing a directory; errorCode is one of the Sftp.ERROR_* values.
 */
public interface IListDirCallback {
    /**
     * Entries of the listed directory, all handed over at once in one array.
     */
    void onSuccess(DirEntry[] entries);

    void onError(int errorCode);
}
