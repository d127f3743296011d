/*
 * Answers the local pane's file requests from the device's file system, calling the same listener
 * methods a remote transport would, directly on the caller's thread. Relative paths are resolved
 * against mCurrentPath, which only requestHomePath and changePath set. Failures send a message
 * that names the path, and successes send an empty message. A file copy goes through an
 * SftpFileTransfer, which is kept so cancelTransferring can stop it. Stream controllers, S3
 * objects and storage classes are not provided here.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.os.Environment;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpFileTransfer;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.sftp.aws.manager.AwsSftpManager;
import com.server.auditor.ssh.client.transfer.BaseSftpManager;
import com.server.auditor.ssh.client.transfer.SftpTransferController2;

import app.sftp.files.FileModel;
import app.sftp.files.FileUtils;
import app.terminal.model.SortMode;
import app.terminal.session2.LogCollector;

import java.io.File;
import java.util.List;

/**
 * The device's own files as the local pane of the file manager: the same requests as an SFTP
 * transport, answered from the local file system. It is always connected; reading and writing
 * local files is done by the file transfer itself.
 */
public class LocalFileSystemSessionTransport extends FileSystemSessionTransport {

    private final LogCollector mLogger = new LogCollector();
    /**
     * The folder that relative paths resolve against.
     */
    private String mCurrentPath = "";
    /**
     * Holds only the latest transfer; starting a new one replaces it here.
     */
    private SftpFileTransfer mSftpFileTransfer;

    @Override
    public void connect() {
        // Reports connected at once, since nothing needs opening.
        notifyOnConnected();
    }

    @Override
    public void disconnect() {
        notifyOnDisconnected();
    }

    @Override
    public boolean isConnected() {
        // Always true, even after disconnect.
        return true;
    }

    @Override
    public LogCollector getLogger() {
        return mLogger;
    }

    /**
     * A relative path names an entry of the current folder.
     */
    private File resolve(String path) {
        // Example: with mCurrentPath /sdcard, resolve("a.txt") gives /sdcard/a.txt, while
        // resolve("/data/x") stays /data/x.
        File file = new File(path);
        return file.isAbsolute() ? file : new File(mCurrentPath, path);
    }

    @Override
    public void prepareListForDeleteAndGet(boolean forUpload, boolean forDownload, String fullPath, List<FileModel> sourceFilesList, OnLibTermiusSftpSessionActionListener actionListener) {
        actionListener.onFilesListPrepared(forUpload, forDownload, fullPath, FileUtils.expandDirectories(fullPath, sourceFilesList));
    }

    @Override
    public void listPath(SortMode sortingMode, List<FileModel> files, String currentPath, OnLibTermiusSftpSessionActionListener actionListener) {
        // listFiles gives null when the path is not a readable directory; the listener then gets
        // the list as it was passed in, together with an error message.
        File[] entries = new File(currentPath).listFiles();
        if (entries == null) {
            actionListener.onLsRequestFinished(files, "LS error: " + currentPath);
            return;
        }
        // Entries are appended to the caller's list, which FileUtils then sorts for the current
        // path and sort mode.
        for (File entry : entries) {
            files.add(FileUtils.fromFile(entry));
        }
        FileUtils.sortEntries(files, currentPath, sortingMode);
        actionListener.onLsRequestFinished(files, "");
    }

    @Override
    public void getGetSizeFileModels(boolean isActiveSession, String currentPath, List<FileModel> originFileModels, OnLibTermiusSftpSessionActionListener actionListener) {
        actionListener.onRequestSizeExecuted(isActiveSession, currentPath, FileUtils.totalSize(currentPath, originFileModels));
    }

    @Override
    public void rename(String sourcePath, String newName, OnLibTermiusSftpSessionActionListener actionListener) {
        // Renaming to the same string succeeds without touching the disk. Both names are resolved
        // against the current folder, so a relative new name keeps the file in that folder.
        if (newName.equals(sourcePath) || resolve(sourcePath).renameTo(resolve(newName))) {
            actionListener.onRenameRequestFinished("");
        } else {
            actionListener.onRenameRequestFinished("Rename error: " + sourcePath);
        }
    }

    @Override
    public void changePath(String relativePathFromCurrent, OnLibTermiusSftpSessionActionListener actionListener) {
        File directory = resolve(relativePathFromCurrent);
        try {
            // The canonical form folds ".." and links; for example /storage/a/b/.. becomes
            // /storage/a when there are no links on the way. If that fails, the absolute path is
            // used unfolded.
            directory = directory.getCanonicalFile();
        } catch (java.io.IOException e) {
            directory = directory.getAbsoluteFile();
        }
        if (!directory.isDirectory()) {
            // Not a directory: the current path stays as it was and the listener gets error code
            // 2.
            actionListener.onError(2);
            return;
        }
        mCurrentPath = directory.getPath();
        actionListener.onGetPathRequestFinished(mCurrentPath);
    }

    @Override
    public void remove(String fullPath, boolean isFolder, OnLibTermiusSftpSessionActionListener actionListener) {
        // File.delete removes a folder only when it is empty, so a non-empty folder is reported as
        // an error. The failed path is passed back, and the folder callback gets a view handler
        // that does nothing.
        boolean removed = resolve(fullPath).delete();
        if (isFolder) {
            actionListener.onRmDirRequestFinished(removed ? "" : "Error: " + fullPath, removed ? "" : fullPath, view -> { });
        } else {
            actionListener.onRmRequestFinished(removed ? "" : "Error: " + fullPath, removed ? "" : fullPath);
        }
    }

    @Override
    public void makeDirectory(String fullPath, OnLibTermiusSftpSessionActionListener actionListener) {
        // mkdir creates only the last level, so a missing parent folder leads to the error
        // message.
        actionListener.onMkDirRequestFinished(resolve(fullPath).mkdir() ? "" : "Error: " + fullPath);
    }

    @Override
    public void requestHomePath(OnLibTermiusSftpSessionActionListener actionListener) {
        // Going home also moves the current folder to the root of the shared external storage.
        mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        actionListener.onGetHomePathRequestFinished(mCurrentPath);
    }

    /**
     * A folder is made on the destination; a file goes through a file transfer, which reads the
     * local file and writes it on the destination's side.
     */
    @Override
    public void transferFile(int direction, String sourceDirectory, String fileOrDirName, String localPath,
                             boolean isFirstFileTransfer, boolean isDir, SftpManager fromSftpManager,
                             SftpManager toSftpManager, SftpTransferController2 transferController,
                             OnLibTermiusSftpSessionActionListener actionListener) {
        // A folder in a copy is created, not transferred: on the destination session when there is
        // a destination manager, otherwise locally at localPath, and in the local case it is
        // reported done at once.
        if (isDir) {
            if (toSftpManager != null) {
                // The target is the destination's current folder and the name, joined with a
                // slash.
                String targetDirectory = String.format("%s/%s", toSftpManager.getFileSystemSession().getCurrentPath(), fileOrDirName);
                toSftpManager.getFileSystemSession().transferDirectory(direction, isFirstFileTransfer, targetDirectory, actionListener);
            } else {
                new File(localPath).mkdir();
                actionListener.onFileTransferred(direction, isFirstFileTransfer);
            }
            return;
        }
        AmazonS3Client s3Client = null;
        Bucket s3Bucket = null;
        // Only an S3 destination supplies a client and a bucket; every other transfer passes null
        // for both.
        if (toSftpManager != null && toSftpManager.isS3Manager()) {
            s3Client = ((AwsSftpManager) toSftpManager).getS3Client();
            s3Bucket = ((AwsSftpManager) toSftpManager).getS3Bucket();
        }
        mSftpFileTransfer = new SftpFileTransfer(direction, sourceDirectory, fileOrDirName, localPath, isFirstFileTransfer,
                fromSftpManager, toSftpManager, transferController, actionListener, s3Client, s3Bucket);
        mSftpFileTransfer.startTransfer();
    }

    @Override
    public void transferDirectory(int id, boolean forCopy, String sourcePath, OnLibTermiusSftpSessionActionListener actionListener) {
        // Succeeds when the folder was just made or already exists, since mkdir alone fails on an
        // existing folder.
        if (new File(sourcePath).mkdir() || new File(sourcePath).isDirectory()) {
            actionListener.onFileTransferred(id, forCopy);
        } else {
            actionListener.onMkDirRequestFinished("Error: " + sourcePath);
        }
    }

    @Override
    public void changeMode(String fullPath, int permissionInt, OnLibTermiusSftpSessionActionListener actionListener) {
        File file = resolve(fullPath);
        // Maps octal bits onto Java's owner-or-everybody flags. A flag is on if user, group or
        // other has the bit, and it is owner-only when neither group nor other has it. Example:
        // 0755 gives readable by all, writable by owner only, executable by all. The calls
        // short-circuit, so a failed setReadable skips the rest.
        boolean changed = file.setReadable((permissionInt & 0444) != 0, (permissionInt & 0044) == 0)
                && file.setWritable((permissionInt & 0222) != 0, (permissionInt & 0022) == 0)
                && file.setExecutable((permissionInt & 0111) != 0, (permissionInt & 0011) == 0);
        actionListener.onChangeModeRequestFinished(changed ? "" : "Change mode error: " + fullPath);
    }

    @Override
    public IFileStreamController getFileReader(String sourcePath, IReadFileCallback readFileCallback) {
        return null;
    }

    @Override
    public IFileStreamController getFileWriter(String fullTargetPath, int fileSize, IWriteFileCallback writeFileCallback) {
        return null;
    }

    /**
     * This transport never supplies an S3 bucket or client.
     */
    @Override
    public Bucket getS3Bucket() {
        return null;
    }

    @Override
    public AmazonS3Client getS3Client() {
        return null;
    }

    @Override
    public String getCurrentPath() {
        return mCurrentPath;
    }

    @Override
    public void cancelTransferring() {
        // Stops only the most recent transfer, and does nothing before the first one.
        if (mSftpFileTransfer != null) {
            mSftpFileTransfer.stopTransfer();
        }
    }

    /**
     * Storage classes belong to S3, so this listener is never called here.
     */
    @Override
    public void fetchStorageClass(String sourcePath, BaseSftpManager.StorageClassListener storageClassListener) {
    }

    @Override
    public void changeStorageClass(String fullPath, StorageClass newStorageClass, BaseSftpManager.StorageClassListener storageClassListener) {
    }

    @Override
    public List<FileModel> prepareListFilesForUpload(String currentPath, List<FileModel> files) {
        // The same directory expansion as for a get, returned directly instead of through a
        // listener.
        return FileUtils.expandDirectories(currentPath, files);
    }

    @Override
    public void getPutSizeFileModels(String currentPath, List<FileModel> pathsList) {
        FileUtils.totalSize(currentPath, pathsList);
    }
}
