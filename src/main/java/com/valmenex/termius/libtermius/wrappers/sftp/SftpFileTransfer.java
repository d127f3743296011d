/*
 * Copies one file between local storage, SFTP sessions and S3 by pairing a reader and a writer
 * that the direction code picks, with a FilePart queue between them. Reader callbacks push parts
 * through savePartToQueue and start the writer when the first part arrives. For SFTP destinations
 * the writer callback pulls parts in onNextPart, suspends itself when the queue runs dry, and
 * restarts a paused reader from onFilePartDone. Shared flags (mIsWriting, mEndOfFile,
 * mFileWasDownloaded, mReaderIsPaused) link both sides. Callers construct the transfer, call
 * startTransfer, and call stopTransfer to close it; completion reaches the listener through
 * onFileTransferred.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.crashlytics.android.Crashlytics;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.wrappers.options.SftpOptions;
import com.server.auditor.ssh.client.transfer.SftpTransferController2;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public class SftpFileTransfer {
    /**
     * Buffer between reader and writer: reader callbacks offer parts, the SFTP write callback
     * polls them, and addAllParts replaces the whole contents.
     */
    private Queue<FilePart> mParts = new LinkedList<>();
    /**
     * Set only by the remote read callback's onSuccess; it lets onNextPart treat an empty queue as
     * the end of the file rather than a stall, and it stops onFilePartDone from restarting the
     * reader.
     */
    private boolean mFileWasDownloaded;
    /**
     * Set by savePartToQueue when the queue fills; onFilePartDone reads it to decide whether the
     * reader must be restarted.
     */
    private boolean mReaderIsPaused;
    private boolean mEndOfFile;
    /**
     * Counts stopTransfer calls so that only the first call closes the streams.
     */
    private int mCloseCounter;
    /**
     * Chooses the reader/writer pair in the constructor; startTransfer treats 3 separately and
     * checks 1 for a copy onto itself.
     */
    private int mDirection = 0;
    private IFileStreamController mFileReader;
    private IFileStreamController mFileWriter;
    private String mAbsSourcePath;
    private String mSourcePath;
    private String mDestinationPath;
    private String mFullSourcePath;
    private SftpTransferController2 mSftpProgressMonitor = null;
    private OnLibTermiusSftpSessionActionListener mSftpSessionActionListener = null;
    private boolean mIsLastFile;
    /**
     * The queue limit adapts. It starts at 64 and drops by one each time the queue fills, so the
     * first fill happens at 64 parts, the next at 63, and so on down to 10.
     */
    private final int MAX_QUEUE_CAPACITY = 64;
    private final int MIN_QUEUE_CAPACITY = 10;
    /**
     * Passed to every getFileWriter call on a destination session.
     */
    private final int FILE_PERMISSIONS = 420;
    private int currentCapacity = MAX_QUEUE_CAPACITY;
    /**
     * Guards against starting the writer twice; onNextPart clears it when the queue runs dry, and
     * setWriting lets others change it.
     */
    private boolean mIsWriting = false;
    /**
     * Set by the local, S3 and remote write callbacks when they report success.
     */
    private boolean mWritingIsFinished = false;
    /**
     * Set by the remote read callback's onClose so stopTransfer does not close that reader a
     * second time.
     */
    private boolean mIsReaderAlreadyClose = false;
    private boolean mWaitingOfReader;
    private IReadFileCallback mReadCallback;
    private IWriteFileCallback mWriteCallback;
    /**
     * Holds the SSH host, or the bucket name for S3 managers, and stays "" when no manager is
     * given; startTransfer compares the two to spot a copy onto itself.
     */
    private String mSourceHost = "";
    private String mDestinationHost = "";

    /**
     * destinationManager must be non-null for directions 0, 1 and 5, and sourceManager for 1, 2
     * and 8, because they are dereferenced without a check. A code outside 0 to 8 leaves the
     * reader and writer null.
     */
    public SftpFileTransfer(int direction, String fullSourcePath, String sourcePath, String destinationPath, boolean isLastFile, SftpManager sourceManager,
                            SftpManager destinationManager, SftpTransferController2 controller,
                            OnLibTermiusSftpSessionActionListener sftpSessionActionListener,
                            AmazonS3Client amazonS3Client, Bucket bucket) {
        mSftpProgressMonitor = controller;
        mSftpSessionActionListener = sftpSessionActionListener;
        mDirection = direction;
        mAbsSourcePath = fullSourcePath;
        mSourcePath = sourcePath;
        mDestinationPath = destinationPath;
        mIsLastFile = isLastFile;

        // The host is only compared in startTransfer, so for S3 managers the bucket name fills
        // that role.
        if (sourceManager != null && !sourceManager.isS3Manager())
            mSourceHost = sourceManager.getSshConnection().getHost();
        else if (sourceManager != null)
            mSourceHost = sourceManager.getBucketName();

        if (destinationManager != null && !destinationManager.isS3Manager())
            mDestinationHost = destinationManager.getSshConnection().getHost();
        else if (destinationManager != null)
            mDestinationHost = destinationManager.getBucketName();


        // For example, fullSourcePath "/data/u" and sourcePath "a.txt" give "/data/u/a.txt";
        // mAbsSourcePath keeps only the directory part.
        mFullSourcePath = fullSourcePath + "/" + sourcePath;

        switch (direction) {
            case 0: { // upload from local to remote
                // Callbacks are built before the reader and writer because both constructors take
                // them; the fields are still null here, so each getter returns a new callback.
                mWriteCallback = getWriteCallback();
                mReadCallback = getLocalReadFileCallback();

                mFileReader = new LocalFileReader(mFullSourcePath, this, mReadCallback);
                mFileWriter = destinationManager.getFileSystemSession().getFileWriter(mDestinationPath,
                        FILE_PERMISSIONS, mWriteCallback);
            }
            break;
            case 1: { // remote to remote
                mWriteCallback = getWriteCallback();
                mReadCallback = getReadCallback();
                mFileReader = sourceManager.getFileSystemSession().getFileReader(mFullSourcePath, mReadCallback);
                mFileWriter = destinationManager.getFileSystemSession().getFileWriter(mDestinationPath,
                        FILE_PERMISSIONS, mWriteCallback);
            }
            break;
            case 2: { // download from remote to local
                mReadCallback = getReadCallback();
                mWriteCallback = getLocalWriteFileCallback();
                mFileReader = sourceManager.getFileSystemSession().getFileReader(mFullSourcePath, mReadCallback);

                mFileWriter = new LocalFileWriter(mDestinationPath, this, mWriteCallback);
            }
            break;
            case 3: { // local to local
                // When source and destination are the same, no reader or writer is built;
                // startTransfer's direction-3 branch only reports success in that case.
                if (!mFullSourcePath.equals(mDestinationPath)) {
                    mWriteCallback = getLocalWriteFileCallback();
                    mReadCallback = getLocalReadFileCallback();

                    mFileReader = new LocalFileReader(mFullSourcePath, this, mReadCallback);
                    mFileWriter = new LocalFileWriter(mDestinationPath, this, mWriteCallback);
                }
            }
            break;
            case 4: { // download from S3 to local
                mReadCallback = getS3ReadFileCallback();
                mWriteCallback = getLocalWriteFileCallback();
                mFileReader = new S3FileReader(amazonS3Client, bucket, mFullSourcePath, mDestinationPath, this, mReadCallback);
                mFileWriter = new LocalFileWriter(mDestinationPath, this, mWriteCallback);
            }
            break;
            case 5: { // download from S3 to remote
                mReadCallback = getS3ReadFileCallback();
                mWriteCallback = getWriteCallback();
                mFileReader = new S3FileReader(amazonS3Client, bucket, mFullSourcePath, mDestinationPath, this, mReadCallback);
                mFileWriter = destinationManager.getFileSystemSession().getFileWriter(mDestinationPath,
                        FILE_PERMISSIONS, mWriteCallback);
            }
            break;
            case 6: { // copy in S3
                mReadCallback = getS3ReadFileCallback();
                mWriteCallback = getS3WriteFileCallback();
                mFileReader = new S3FileReader(amazonS3Client, bucket, mFullSourcePath, mDestinationPath, this, mReadCallback);
                // S3 writers receive the bare mSourcePath, while S3 readers receive the joined
                // mFullSourcePath.
                mFileWriter = new S3FileWriter(amazonS3Client, bucket, mSourcePath, mDestinationPath, this, mWriteCallback);
            }
            break;
            case 7: { // upload from local to S3
                mReadCallback = getLocalReadFileCallback();
                mWriteCallback = getS3WriteFileCallback();
                mFileReader = new LocalFileReader(mFullSourcePath, this, mReadCallback);
                mFileWriter = new S3FileWriter(amazonS3Client, bucket, mSourcePath, mDestinationPath, this, mWriteCallback);
            }
            break;
            case 8: { // upload from remote to S3
                mReadCallback = getReadCallback();
                mWriteCallback = getS3WriteFileCallback();
                mFileReader = sourceManager.getFileSystemSession().getFileReader(mFullSourcePath, mReadCallback);
                mFileWriter = new S3FileWriter(amazonS3Client, bucket, mSourcePath, mDestinationPath, this, mWriteCallback);
            }
            break;
        }
    }

    /**
     * Returns a new callback only while mReadCallback is unset and otherwise returns the stored
     * one. Its onFilePart queues each part and starts the writer lazily.
     */
    private IReadFileCallback getLocalReadFileCallback() {
        if (mReadCallback == null) {
            return new IReadFileCallback() {
                @Override
                public void onError(int code) {
                    Timber.d("---- LocalReadCallback: Error %s during reading of file %s", SftpOptions.getErrorByCode(code), mAbsSourcePath);
                }

                @Override
                public void onSuccess() {
                    Timber.d("---- LocalReadCallback: File was read");
                }

                @Override
                public void onClose() {
                    Timber.d("---- LocalReadCallback: onClose()");
                    // Releases the local reader once it reports closing.
                    mFileReader.dispose();
                }

                @Override
                public void onFilePart(FilePart filePart) {
                    // Records whether this part is the last one, so mEndOfFile always reflects the
                    // most recent part.
                    mEndOfFile = filePart.isLastPart();
                    savePartToQueue(filePart);
                    Timber.d("---- LocalReadCallback: onFilePart downstream size: %s,\tqueue: %s", filePart.getData().length, mParts.size());
                    // Only the first part, or the first after the writer went idle, starts the
                    // writer; later parts rely on the writer pulling from the queue.
                    if (!mIsWriting) {
                        mIsWriting = true;
                        mFileWriter.start();
                    }
                }
            };
        } else {
            Timber.d("---- LocalReadCallback: Callback exist already");
            return mReadCallback;
        }
    }

    /**
     * This write callback has no pull logic: onNextPart always returns null. Success marks the
     * write finished and reports the file to the listener right away.
     */
    private IWriteFileCallback getLocalWriteFileCallback() {
        if (mWriteCallback == null) {
            return new IWriteFileCallback() {
                @Override
                public void onError(int code) {
                    Timber.d("---- LocalWriteCallback: Error %s during writing of file %s", SftpOptions.getErrorByCode(code), mAbsSourcePath);
                }

                @Override
                public void onSuccess() {
                    Timber.d("---- LocalWriteCallback: File was successful written");
                    mWritingIsFinished = true;
                    mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                }

                @Override
                public void onClose() {
                    mFileWriter.dispose();
                }

                @Override
                public void onFilePartDone() {
                    Timber.d("---- LocalWriteCallback: FilePart was written");
                }

                @Override
                public FilePart onNextPart() {
                    Timber.d("---- LocalWriteCallback: onNextPart()");
                    return null;
                }
            };
        } else {
            Timber.d("---- LocalWriteCallback: Callback exist already");
            return mWriteCallback;
        }
    }

    /**
     * Unlike the local and S3 read callbacks, onSuccess here marks the file fully downloaded and
     * starts the writer if it is idle. After that, onNextPart can hand back a final empty part
     * once the queue is drained.
     */
    private IReadFileCallback getReadCallback() {
        if (mReadCallback == null) {
            return new IReadFileCallback() {

                @Override
                public void onError(int code) {
                    Timber.d("---- RemoteReadCallback: Error %s during reading of file %s", SftpOptions.getErrorByCode(code), mAbsSourcePath);
                }

                @Override
                public void onSuccess() {
                    Timber.d("---- RemoteReadCallback: File was read");
                    mEndOfFile = true;
                    if (!mIsWriting) {
                        mIsWriting = true;
                        mFileWriter.start();
                    }
                    mFileWasDownloaded = true;
                }

                @Override
                public void onClose() {
                    Timber.d("---- RemoteReadCallback: onClose()");
                    // Recording the close first stops a later stopTransfer from closing this
                    // reader again.
                    mIsReaderAlreadyClose = true;
                    mFileReader.dispose();
                }

                @Override
                public void onFilePart(FilePart filePart) {
                    mEndOfFile = filePart.isLastPart();
                    savePartToQueue(filePart);
                    Timber.d("---- RemoteReadCallback: onFilePart downstream size: %s,\tqueue: %s", filePart.getData().length, mParts.size());
                    if (!mIsWriting) {
                        mIsWriting = true;
                        mFileWriter.start();
                    }
                }
            };
        } else {
            Timber.d("---- RemoteReadCallback: Callback exist already");
            return mReadCallback;
        }
    }

    /**
     * Same as the local read callback except for the log tag: onSuccess only logs, so the end of
     * the file is known only from a part flagged as last.
     */
    private IReadFileCallback getS3ReadFileCallback() {
        if (mReadCallback == null) {
            return new IReadFileCallback() {

                @Override
                public void onError(int code) {
                    Timber.d("---- S3ReadCallback: Error %s during reading of file %s", SftpOptions.getErrorByCode(code), mAbsSourcePath);
                }

                @Override
                public void onSuccess() {
                    Timber.d("---- S3ReadCallback: File was read");
                }

                @Override
                public void onClose() {
                    Timber.d("---- S3ReadCallback: onClose()");
                    mFileReader.dispose();
                }

                @Override
                public void onFilePart(FilePart filePart) {
                    mEndOfFile = filePart.isLastPart();
                    savePartToQueue(filePart);
                    Timber.d("---- S3ReadCallback: onFilePart downstream size: %s,\tqueue: %s", filePart.getData().length, mParts.size());
                    if (!mIsWriting) {
                        mIsWriting = true;
                        mFileWriter.start();
                    }
                }
            };
        } else {
            Timber.d("---- S3ReadCallback: Callback exist already");
            return mReadCallback;
        }
    }

    /**
     * Success marks the write finished and reports the file at once; onNextPart always returns
     * null.
     */
    private IWriteFileCallback getS3WriteFileCallback() {
        if (mWriteCallback == null) {
            return new IWriteFileCallback() {
                @Override
                public void onError(int code) {
                    Timber.d("---- S3WriteCallback: Error %s during writing of file %s", SftpOptions.getErrorByCode(code), mAbsSourcePath);
                }

                @Override
                public void onSuccess() {
                    Timber.d("---- S3WriteCallback: File was successful written");
                    mWritingIsFinished = true;
                    mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                }

                @Override
                public FilePart onNextPart() {
                    Timber.d("---- S3WriteCallback: onNextPart()");
                    return null;
                }

                @Override
                public void onClose() {
                    mFileWriter.dispose();
                }

                @Override
                public void onFilePartDone() {
                    Timber.d("---- S3WriteCallback: FilePart was written");
                }
            };
        } else {
            Timber.d("---- S3WriteCallback: Callback exist already");
            return mWriteCallback;
        }
    }

    /**
     * Pulls parts from the queue for SFTP writers and controls the flow in both directions: it
     * suspends the writer when the queue runs dry, and in onFilePartDone it resumes the reader
     * once there is room again.
     */
    private IWriteFileCallback getWriteCallback() {
        if (mWriteCallback == null) {
            return new IWriteFileCallback() {

                @Override
                public void onError(int code) {
                    Timber.d("---- RemoteWriteCallback: Error %s during writing of file %s", SftpOptions.getErrorByCode(code), mAbsSourcePath);

                }

                @Override
                public void onSuccess() {
                    Timber.d("---- RemoteWriteCallback: File was successful written");
                    mWritingIsFinished = true;
                }

                @Override
                public FilePart onNextPart() {
                    // An empty queue with the download finished yields an empty last part, so the
                    // writer finishes even when no flagged last part was queued.
                    FilePart filePart = mParts.poll();
                    // There are three cases: no part while the reader is still running pauses the
                    // writer, no part after the download finished ends the file, and a real part
                    // is passed on.
                    if (filePart == null && !mFileWasDownloaded) {
                        // queue is drained while the reader is still working: pause the writer
                        mIsWriting = false;
                        mFileWriter.suspend();
                        // An empty, non-final part gives the writer nothing to write. Clearing
                        // mIsWriting just before lets the next onFilePart start it again.
                        return new FilePart(new byte[0], false);
                    } else if (filePart == null) {
                        return new FilePart(new byte[0], true);
                    } else {
                        // Reports each part's byte count before it is written; for example, a
                        // 32768-byte part gives canResume(32768).
                        mSftpProgressMonitor.canResume(filePart.getData().length);
                        return new FilePart(filePart.getData(), filePart.isLastPart());
                    }
                }

                @Override
                public void onClose() {
                    Timber.d("---- RemoteWriteCallback: onClose()");
                    // For SFTP destinations the listener is told on close rather than in
                    // onSuccess.
                    mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                    mFileWriter.dispose();
                }

                @Override
                public void onFilePartDone() {
                    Timber.d("---- RemoteWriteCallback: FilePart was written");
                    // Restarts the reader only if it was paused, the queue has dropped below the
                    // current limit and the download is not complete. Once the limit has shrunk to
                    // 10, each restart raises it to 11, and the next fill at 11 lowers it back to
                    // 10.
                    if (mParts.size() < currentCapacity && !mFileWasDownloaded && mReaderIsPaused) {
                            mFileReader.start();
                        if (currentCapacity <= MIN_QUEUE_CAPACITY)
                            currentCapacity++;
                    }

                    mFileWriter.suspend();
                    mFileWriter.start();
                }
            };
        } else {
            Timber.d("---- RemoteWriteCallback: Callback exist already");
            return mWriteCallback;
        }
    }

    /**
     * Discards any queued parts, loads the given ones in order and starts the writer; mIsWriting
     * and mEndOfFile are left untouched.
     */
    public void addAllParts(List<FilePart> parts) {
        mParts.clear();

        for (FilePart part : parts) {
            mParts.offer(part);
        }
        mFileWriter.start();
    }

    public int getDirection() {
        return mDirection;
    }

    /**
     * Returns the live queue, so the caller's polls change the transfer's state. As a side effect
     * it sets mEndOfFile when the head part is flagged as last.
     */
    public Queue<FilePart> getPartsQueue() {
        if (mParts.size() != 0 && mParts.peek().isLastPart()) {
            mEndOfFile = true;
        }
        return mParts;
    }

    public boolean isEndOfFile() {
        return mEndOfFile;
    }

    /**
     * Suspends both streams without setting mReaderIsPaused or clearing mIsWriting.
     */
    public void pauseTransfer() {
        mFileReader.suspend();
        mFileWriter.suspend();
    }

    /**
     * The part is queued before the size check, so the part that reaches the limit is still kept.
     * For example, with a limit of 64 the 64th part suspends the reader and lowers the limit to
     * 63.
     */
    public void savePartToQueue(FilePart part) {
        Timber.d("---- Saving part to queue");
        mParts.offer(part);
        if (mParts.size() >= currentCapacity) {
            // queue is full: pause the reader and shrink the capacity
            mFileReader.suspend();
            mReaderIsPaused = true;
            if (currentCapacity > MIN_QUEUE_CAPACITY)
                currentCapacity--;
        }
    }

    /**
     * Forwards a byte count to the controller's canResume, the same call the SFTP write callback
     * makes for each part.
     */
    public void setTransferProgress(long part) {
        mSftpProgressMonitor.canResume(part);
    }

    public void setWaitingOfReader(boolean waitingOfReader) {
        mWaitingOfReader = waitingOfReader;
    }

    /**
     * Lets writers that were handed this instance clear or set the guard that stops the writer
     * from being started twice.
     */
    public void setWriting(boolean writing) {
        mIsWriting = writing;
    }

    /**
     * Direction 3 never uses the reader or writer: it copies synchronously and then reports. Every
     * other direction starts the reader, and the callbacks carry the transfer from there.
     */
    public void startTransfer() {
        if (mDirection == 3) {
            if (!mFullSourcePath.equals(mDestinationPath)) {
                // Rebuilds the same path as mFullSourcePath but with the platform separator;
                // directories are copied recursively and files one to one.
                File srcFile = new File(mAbsSourcePath + File.separator + mSourcePath);
                File dstFile = new File(mDestinationPath);

                try {
                    if (srcFile.isDirectory())
                        FileUtils.copyDirectory(srcFile, dstFile);
                    else
                        FileUtils.copyFile(srcFile, dstFile);
                } catch (IOException e) {
                    // The failure is only logged, and the listener is still told the file was
                    // transferred.
                    Crashlytics.logException(e);
                }
            }

            mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
        } else {
            // remote to remote onto the same path of the same host needs no transfer
            if (!mFullSourcePath.equals(mDestinationPath) || mDirection != 1 || !mSourceHost.equals(mDestinationHost))
                mFileReader.start();
            else
                mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
        }
    }

    /**
     * Only the first call closes anything; later calls just raise the counter. The reader is
     * skipped when its callback has already reported onClose.
     */
    public void stopTransfer() {
        ++mCloseCounter;
        if (mCloseCounter == 1) {
            if (!mIsReaderAlreadyClose) {
                mFileReader.close();
            }
            mFileWriter.close();
        }
    }
}
