package com.valmenex.termius.libtermius.sftp;

/**
 * Drives one file stream, reading or writing: start (or resume) moving parts, suspend until the
 * next start, close the file, and release the stream's resources.
 */
public interface IFileStreamController {
    void start();

    void suspend();

    /**
     * Closing ends the file only; the stream's resources are released by the separate dispose
     * call.
     */
    void close();

    void dispose();
}
