/*
 * Collects file parts from an SFTP transfer's parts queue into a temp file in the app cache
 * directory, then uploads that file to an S3 bucket through TransferUtility. start() drains the
 * queue. When the queue is empty and the reader has not reached end of file, the writer marks the
 * transfer as waiting for the reader and not writing, then returns. Once end of file is seen, the
 * output stream is closed and the upload begins. Upload progress goes back to the transfer as byte
 * deltas, and completion calls the callback's onSuccess and deletes the temp file.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import timber.log.Timber;

public class S3FileWriter implements IFileStreamController {

    /**
     * Resolved once when the class loads, so the application context must already exist before the
     * first S3FileWriter is used.
     */
    private static final String SA_TEMP_FOLDER_NAME =
            TermiusApplication.getTermiusAppContext().getCacheDir().getAbsolutePath();
    private File mTempFile;

    private SftpFileTransfer mSftpFileTransfer;
    private FileOutputStream mFileOutputStream;
    private IWriteFileCallback mWriteCallback;
    private boolean mIsSuspended = false;
    private Bucket mBucket;
    private AmazonS3Client mAmazonS3Client;
    private String mDestinationPath;
    private TransferUtility mTransferUtility;
    private TransferObserver mTransferObserver;
    private String mSrcPath;

    /**
     * Stores the collaborators and creates the empty temp file at once. If creation throws, the
     * callback gets onError(2), but the constructor still returns normally.
     */
    public S3FileWriter(AmazonS3Client amazonS3Client, Bucket currentBucket,
                        String sourcePath, String destPath, SftpFileTransfer sftpFileTransfer,
                        IWriteFileCallback callback) {

        mWriteCallback = callback;
        mSftpFileTransfer = sftpFileTransfer;
        mBucket = currentBucket;
        mDestinationPath = destPath;
        mAmazonS3Client = amazonS3Client;
        mSrcPath = sourcePath;

        // The temp file is named with a random prefix plus the last path segment, so each writer
        // has its own temp file.
        String fileName = UUID.randomUUID() + "_" + getFileNameFromSourcePath(sourcePath);
        mTempFile = new File(SA_TEMP_FOLDER_NAME + File.separator + fileName);
        try {
            mTempFile.createNewFile();
        } catch (IOException e) {
            callback.onError(2);
        }
    }

    /**
     * Returns the text after the last slash, so "/home/u/log.txt" gives "log.txt". String.split
     * drops trailing empty strings, so "/home/u/" gives "u".
     */
    private String getFileNameFromSourcePath(String sourcePath) {
        String[] parts = sourcePath.split("/");
        return parts[parts.length - 1];
    }

    /**
     * Builds the object key as the destination folder followed by the full source path. For
     * example, destination "/backups" and source "a/b.txt" become "backups/a/b.txt": a slash is
     * added, leading slashes are stripped, then the source is appended. The key is written back
     * into mDestinationPath.
     */
    private void startTransferToS3() {
        if (!mDestinationPath.endsWith("/")) {
            mDestinationPath = mDestinationPath + "/";
        }
        while (mDestinationPath.startsWith("/")) {
            mDestinationPath = mDestinationPath.substring(1);
        }
        mDestinationPath = mDestinationPath + mSrcPath;

        mTransferUtility = TransferUtility.builder()
                .s3Client(mAmazonS3Client)
                .context(TermiusApplication.getTermiusAppContext())
                .build();

        Timber.d("--- Size of file: %s", mTempFile.length());
        mTransferObserver = mTransferUtility.upload(
                mBucket.getName(),     /* The bucket to upload to */
                mDestinationPath,    /* The key for the uploaded object */
                mTempFile        /* The file where the data to upload exists */
        );

        mTransferObserver.setTransferListener(new TransferListener() {
            // Last cumulative byte count seen, so each progress event reports only the newly
            // uploaded bytes to the transfer.
            long lastBytes = 0;

            @Override
            public void onStateChanged(int id, TransferState state) {
                Timber.d("--- State changed: %s", state.toString());
                // Only COMPLETED triggers an action; every other state is just logged.
                switch (state) {
                    case COMPLETED:
                        mWriteCallback.onSuccess();
                        mTempFile.delete();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // The listener reports cumulative counts, so events of 1000 then 2500 produce
                // deltas of 1000 and then 1500.
                long bytesDelta = bytesCurrent - lastBytes;
                lastBytes = bytesCurrent;
                Timber.d("--- Transferring progress changed id: %s\tbytesCurrent: %s\tbytesTotal: %s",
                        id, bytesCurrent, bytesTotal);
                mSftpFileTransfer.setTransferProgress(bytesDelta);
            }

            @Override
            public void onError(int id, Exception ex) {
                // Upload errors are only logged here; the write callback is not told.
                Timber.d("--- Transferring error: %s", ex.getMessage());
            }
        });
    }

    /**
     * Drains the transfer's parts queue into the temp file, writing all queued parts in a loop
     * before checking the queue again. Parts are written in poll order, so the file
     * matches the order the reader queued them.
     */
    private void writePartsToFile() {
        if (mSftpFileTransfer.getPartsQueue().size() != 0) {
            // poll can still return null after a non-zero size check if the queue emptied in
            // between; that case takes the same end-of-file-or-wait path as an empty queue.
            FilePart filePart = mSftpFileTransfer.getPartsQueue().poll();
            if (filePart != null) {
                try {
                    byte[] data = filePart.getData();
                    if (mFileOutputStream == null) {
                        // Opened lazily in truncate mode on the first part. The stream stays open
                        // across later start() calls, so parts from later drains are appended to
                        // the same file.
                        mFileOutputStream = new FileOutputStream(mTempFile, false);
                    }
                    mFileOutputStream.write(data);
                    while ((filePart = mSftpFileTransfer.getPartsQueue().poll()) != null) {
                        mFileOutputStream.write(filePart.getData());
                    }

                    // Re-checks the queue after draining. Parts queued meanwhile get written;
                    // otherwise control ends in the end-of-file or waiting branch.
                    writePartsToFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (mSftpFileTransfer.isEndOfFile()) {
                    try {
                        if (mFileOutputStream != null) {
                            mFileOutputStream.close();
                        }
                        startTransferToS3();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Gives control back: the transfer is flagged as waiting for the reader and no
                    // longer writing, and this call returns without uploading.
                    mSftpFileTransfer.setWaitingOfReader(true);
                    mSftpFileTransfer.setWriting(false);
                }
            }
        } else {
            if (mSftpFileTransfer.isEndOfFile()) {
                try {
                    // No stream is opened when the file had no parts at all
                    if (mFileOutputStream != null) {
                        mFileOutputStream.close();
                    }
                    startTransferToS3();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mSftpFileTransfer.setWaitingOfReader(true);
                mSftpFileTransfer.setWriting(false);
            }
        }
    }

    @Override
    public void close() {
        Timber.d("--- close()");
        // Only forwards onClose to the callback; the stream and temp file are left as they are.
        mWriteCallback.onClose();
    }

    @Override
    public void dispose() {
        Timber.d("--- dispose()");
    }

    @Override
    public void start() {
        Timber.d("--- start()");
        // Clears the suspended flag before draining, so the queue is written at once on this
        // thread.
        mIsSuspended = false;
        writePartsToFile();
    }

    @Override
    public void suspend() {
        mIsSuspended = true;
        Timber.d("--- suspend()");
    }
}
