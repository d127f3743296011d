package com.valmenex.termius.libtermius.sftp;

/**
 * Receives a file being read part by part: each part, then success when the whole file was read,
 * or an error (one of the Sftp.ERROR_* values), and close once the file is closed.
 */
public interface IReadFileCallback {
    /**
     * Called once per chunk; the chunk flagged as the last part ends the file.
     */
    void onFilePart(FilePart filePart);

    void onSuccess();

    void onError(int errorCode);

    void onClose();
}
