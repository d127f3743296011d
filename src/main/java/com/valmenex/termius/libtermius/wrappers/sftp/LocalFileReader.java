/*
 * Streams a local file out to an IReadFileCallback as FilePart chunks of at most 64 KiB. The
 * constructor opens the file and creates an empty one if it does not exist. start() reads parts
 * synchronously until it reaches the last part or until suspend() sets the pause flag, and a later
 * start() continues from the current stream position. The stream closes itself after the last
 * part, and close() closes it again and then notifies onClose.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import timber.log.Timber;

public class LocalFileReader implements IFileStreamController {

    private File file;
    private FileInputStream mFileInputStream;
    private IReadFileCallback mReadCallback;
    private SftpFileTransfer mSftpFileTransfer;

    /**
     * The maximum part size is 65,536 bytes.
     */
    private final int PART_SIZE = 64 * 1024;
    /**
     * The flag is checked after each part is delivered, so a suspend takes effect at the next part
     * boundary.
     */
    private boolean mIsPaused = false;

    public LocalFileReader(String sourcePath, SftpFileTransfer sftpFileTransfer, IReadFileCallback readFileCallback) {
        mReadCallback = readFileCallback;
        mSftpFileTransfer = sftpFileTransfer;
        file = new File(sourcePath);
        try {
            Timber.d("--- File info: name = %s\tlength = %s bytes\tis_exist = %s", file.getName(), file.length(), file.exists());
            if (!file.exists()) {
                // A missing source becomes an empty file, which is later sent as one empty part
                // marked last.
                file.createNewFile();
            }
            mFileInputStream = new FileInputStream(file);
        } catch (IOException e) {
            // The constructor does not throw; it reports error code 2, and the stream stays null.
            readFileCallback.onError(2);
        }
    }

    @Override
    public void close() {
        Timber.d("--- close()");
        // The stream can be null if opening it failed in the constructor.
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mReadCallback.onClose();
    }

    @Override
    public void dispose() {
        Timber.d("--- dispose()");
    }

    @Override
    public void start() {
        Timber.d("--- start()");
        mIsPaused = false;
        readFile();
    }

    @Override
    public void suspend() {
        Timber.d("--- suspend()");
        mIsPaused = true;
    }

    private void readFile() {
        try {
            boolean isLastData;
            // Reads the next part in a loop until the last part or a suspend; start() resumes
            // from the current stream position.
            do {
                byte[] bytes;
                // Parts are sized by available(); a 100,000 byte file gives one part of 65,536
                // bytes and then one of 34,464 bytes.
                if (mFileInputStream.available() < PART_SIZE) {
                    bytes = new byte[mFileInputStream.available()];
                } else {
                    bytes = new byte[PART_SIZE];
                }
                int readResult = mFileInputStream.read(bytes);
                // A part is marked last when nothing is left in the stream after it is read.
                isLastData = (mFileInputStream.available() == 0);
                Timber.d("--- readFile(): Parts as bytes array size = %s\tread result = %s\tavailable = %s", bytes.length, readResult, mFileInputStream.available());
                FilePart filePart = new FilePart(bytes, isLastData);
                mReadCallback.onFilePart(filePart);
            } while (!isLastData && !mIsPaused);
            if (isLastData) {
                // The stream is closed only once the whole file has been sent, so a suspended read
                // keeps it open to resume.
                mFileInputStream.close();
            }
        } catch (IOException e) {
            // Read errors are only printed, and the callback is not told.
            e.printStackTrace();
        }
    }
}
