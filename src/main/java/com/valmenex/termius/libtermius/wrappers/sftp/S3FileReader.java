/*
 * Reads an S3 object for a transfer by downloading it to a uniquely named file in the app cache.
 * It then splits that file into 64 KiB FileParts and hands them to the shared SftpFileTransfer in
 * one batch. start() begins the download through TransferUtility, and the COMPLETED state triggers
 * the split, after which the temporary file is deleted. Download progress counts at half weight,
 * and only for transfer directions 4 and 5. close() only notifies the callback, and suspend() and
 * dispose() only log.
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
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class S3FileReader implements IFileStreamController {

    /**
     * The temporary folder is the app's private cache directory.
     */
    private static final String SA_TEMP_FOLDER_NAME = TermiusApplication.getTermiusAppContext().getCacheDir().getAbsolutePath();
    /**
     * Holds every part of the file until all of them are passed to the transfer together.
     */
    private List<FilePart> mBufferOfParts = new ArrayList<>();
    private IReadFileCallback mReadCallback;
    private SftpFileTransfer mSftpFileTransfer;
    private Bucket mBucket;
    private AmazonS3Client mAmazonS3Client;
    private String mSourcePath;
    private File mTempFile;

    public S3FileReader(AmazonS3Client s3Client, Bucket bucket, String sourcePath, String targetPath, SftpFileTransfer sftpFileTransfer, IReadFileCallback readFileCallback) {
        mReadCallback = readFileCallback;
        mSftpFileTransfer = sftpFileTransfer;
        mBucket = bucket;
        mAmazonS3Client = s3Client;
        mSourcePath = sourcePath;
        // The random prefix keeps two readers of the same object from using the same temporary
        // file.
        String fileName = UUID.randomUUID() + "_" + getFileNameFromSourcePath(sourcePath);
        // The temporary file name is a random prefix plus the last path segment of the source, so
        // each reader has its own temporary file.
        Timber.d("--- Creating temporary file %s", SA_TEMP_FOLDER_NAME + File.separator + fileName);
        // Only the path is set here; the download creates the file.
        mTempFile = new File(SA_TEMP_FOLDER_NAME + File.separator + fileName);
    }

    @Override
    public void close() {
        Timber.d("--- close()");
        mReadCallback.onClose();
    }

    @Override
    public void dispose() {
        Timber.d("--- dispose()");
    }

    @Override
    public void start() {
        Timber.d("--- start()");
        startFileReading();
    }

    @Override
    public void suspend() {
        Timber.d("--- suspend()");
    }

    // Разбиваем считанный файл на части
    private void convertFileToParts(FileInputStream fis) {
        // One 64 KiB buffer is reused for each read, and each part gets its own copy of the bytes
        // read.
        byte[] bytes = new byte[64 * 1024];
        try {
            boolean isLastData;
            do {
                int readResult = fis.read(bytes);
                if (readResult < 0) {
                    // At end of stream read returns -1, which is turned into an empty part; an
                    // empty object yields one empty part marked last.
                    readResult = 0;
                }
                // A part is marked last once available() reaches 0; a 150,000 byte file gives
                // parts of 65,536, 65,536 and 18,928 bytes.
                isLastData = (fis.available() == 0);
                FilePart filePart = new FilePart(Arrays.copyOf(bytes, readResult), isLastData);
                mBufferOfParts.add(filePart);
            } while (!isLastData);
            // The transfer gets no parts until the whole file has been split.
            mSftpFileTransfer.addAllParts(mBufferOfParts);
            fis.close();
            // The temporary file is deleted only after a split that succeeds; on an IOException it
            // stays in the cache.
            mTempFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getFileNameFromSourcePath(String sourcePath) {
        // The name is the last segment after "/"; "a/b/c.txt" gives "c.txt", and "a/b/" gives "b"
        // because split drops trailing empty strings.
        String[] pathSplit = sourcePath.split("/");
        return pathSplit[pathSplit.length - 1];
    }


    private void startFileReading() {
        String sourcePath = mSourcePath;
        // All leading slashes are stripped to form the object key, so "//dir/f" becomes "dir/f".
        while (sourcePath.startsWith("/")) {
            sourcePath = sourcePath.substring(1);
        }
        // A new TransferUtility is built on each start.
        TransferUtility transferUtility = TransferUtility.builder()
                .s3Client(mAmazonS3Client)
                .context(TermiusApplication.getTermiusAppContext())
                .build();

        TransferObserver observer = transferUtility.download(
                mBucket.getName(),
                sourcePath,
                mTempFile);
        observer.setTransferListener(new TransferListener() {
            // Holds the last cumulative byte count so that each callback turns it into a delta.
            private long lastBytes = 0;

            @Override
            public void onStateChanged(int id, TransferState state) {
                switch (state) {
                    // Only COMPLETED is acted on; every other state is just logged.
                    case COMPLETED:
                        Timber.d("--- Transferring was completed");
                        try {
                            FileInputStream fis = new FileInputStream(mTempFile);
                            convertFileToParts(fis);
                        } catch (IOException e) {
                            // If the temporary file cannot be opened, the error is only printed,
                            // and no parts are produced.
                            e.printStackTrace();
                        }
                        break;
                }
                Timber.d("--- State changed: %s", state.name());
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Only half of the downloaded bytes are counted as transfer progress
                long newBytes = (long) ((bytesCurrent - lastBytes) * 0.5);
                lastBytes = bytesCurrent;
                // For any other direction the progress is not recorded.
                if (mSftpFileTransfer.getDirection() == 4) {
                    mSftpFileTransfer.setTransferProgress(newBytes);
                } else if (mSftpFileTransfer.getDirection() == 5) {
                    mSftpFileTransfer.setTransferProgress(newBytes);
                }
                Timber.d("--- Transferring progress changed id: %s\tbytesCurrent: %s\tbytesTotal: %s", id, bytesCurrent, bytesTotal);
            }

            @Override
            public void onError(int id, Exception ex) {
                // Download errors are only logged, and the read callback is not told.
                Timber.d("--- Transferring error: %s", ex.getMessage());
            }
        });
    }
}
