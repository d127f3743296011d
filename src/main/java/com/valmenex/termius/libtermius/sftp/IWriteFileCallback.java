package com.valmenex.termius.libtermius.sftp;

/**
 * Feeds a file being written: the writer asks for the next part and reports each part written,
 * then success or an error (one of the Sftp.ERROR_* values), and close once the file is closed.
 */
public interface IWriteFileCallback {
    /**
     * Returns the next chunk to write; a chunk flagged as the last part ends the file.
     */
    FilePart onNextPart();

    void onFilePartDone();

    void onSuccess();

    void onError(int errorCode);

    void onClose();
}
