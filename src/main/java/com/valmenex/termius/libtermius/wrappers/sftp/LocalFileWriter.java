/*
 * Writes FileParts from the shared SftpFileTransfer queue into a local file, which is truncated
 * when opened. start() takes parts off the queue one by one, writes each one and adds its length
 * to the transfer progress. On the part marked last it closes the file and calls onSuccess. If the
 * queue runs dry before end of file, it sets the transfer's waiting-of-reader flag, clears its
 * writing flag and returns, and a later start() resumes. Open or write failures report error code
 * 2.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class LocalFileWriter implements IFileStreamController {

    private IWriteFileCallback mWriteCallback;
    private FileOutputStream mFileOutputStream;
    private SftpFileTransfer mSftpFileTransfer;
    private boolean mIsSuspended = false;

    public LocalFileWriter(String targetPath, SftpFileTransfer sftpFileTransfer, IWriteFileCallback writeFileCallback) {
        mWriteCallback = writeFileCallback;
        mSftpFileTransfer = sftpFileTransfer;
        File file = new File(targetPath);
        try {
            file.createNewFile();
            // Opening with append set to false drops any existing content of the target.
            mFileOutputStream = new FileOutputStream(file, false);
        } catch (IOException e) {
            // The constructor reports error code 2 instead of throwing, and the stream stays null.
            writeFileCallback.onError(2);
        }
    }

    @Override
    public void close() {
        Timber.d("--- close()");
        // close only notifies; the stream is closed on the last part or on a write error.
        mWriteCallback.onClose();
    }

    @Override
    public void dispose() {
        Timber.d("--- dispose()");
    }

    @Override
    public void start() {
        Timber.d("--- start()");
        mIsSuspended = false;
        writePartsToFile();
    }

    @Override
    public void suspend() {
        Timber.d("--- suspend()");
        mIsSuspended = true;
    }

    private void writePartsToFile() {
        // An empty queue and a null poll lead to the same end-of-file or wait handling below.
        if (mSftpFileTransfer.getPartsQueue().size() != 0) {
            // Все полученые куски файла находятся в очереди
            FilePart filePart = mSftpFileTransfer.getPartsQueue().poll();
            if (filePart != null) {
                try {
                    // Извлекаем из FilePart массив байтов
                    byte[] bytes = filePart.getData();
                    mFileOutputStream.write(bytes);
                    // Progress grows by the bytes in each part written.
                    mSftpFileTransfer.setTransferProgress(bytes.length);
                    if (filePart.isLastPart()) {
                        // The file is closed before onSuccess, so the data is on disk when the
                        // callback runs.
                        mFileOutputStream.close();
                        mWriteCallback.onSuccess();
                    } else {
                        // Each queued part adds a recursive call, so a long backlog gives deep
                        // recursion.
                        writePartsToFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Closing is attempted, and its own failure is ignored so that onError still
                    // runs.
                    try {
                        mFileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                    mWriteCallback.onError(2);
                }
            } else {
                // If the transfer reports end of file without a part marked last, this still
                // counts as success.
                if (mSftpFileTransfer.isEndOfFile()) {
                    mWriteCallback.onSuccess();
                } else {
                    // These flags mark the writer as idle and waiting for the reader to queue more
                    // parts.
                    mSftpFileTransfer.setWaitingOfReader(true);
                    mSftpFileTransfer.setWriting(false);
                }
            }
        } else {
            if (mSftpFileTransfer.isEndOfFile()) {
                mWriteCallback.onSuccess();
            } else {
                mSftpFileTransfer.setWaitingOfReader(true);
                mSftpFileTransfer.setWriting(false);
            }
        }
    }
}
