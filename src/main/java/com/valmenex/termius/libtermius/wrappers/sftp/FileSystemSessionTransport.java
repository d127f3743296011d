/*
 * Defines the operations that a file system backend must supply for FileSystemSession to drive it.
 * These cover listing and navigation, rename, remove, mkdir, chmod, transfers, stream readers and
 * writers, and S3 bucket, client and storage class access. Most operations return void and report
 * through the OnLibTermiusSftpSessionActionListener or StorageClassListener passed in.
 * getFileReader, getFileWriter, the S3 accessors, getCurrentPath and prepareListFilesForUpload
 * return their result directly. As a Session of type FileSystem, it sends state changes to the one
 * listener kept in the inherited mOnSessionTransportStateChanged field.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.server.auditor.ssh.client.transfer.BaseSftpManager;
import com.server.auditor.ssh.client.transfer.SftpTransferController2;

import app.terminal.session2.Session;
import app.terminal.model.SortMode;
import app.sftp.files.FileModel;
import app.terminal.session.SessionType;

import java.util.List;

public abstract class FileSystemSessionTransport extends Session {
    protected FileSystemSessionTransport() {
        super(SessionType.FileSystem);
    }

    public final void setOnFileSystemTransportStateChangedListener(StateListener sessionTransportStateChangedListener) {
        // The setter assigns a single field, so only the last listener set receives state changes,
        // and because it is final a subclass cannot change this.
        this.mOnSessionTransportStateChanged = sessionTransportStateChangedListener;
    }

    /**
     * FileSystemSession passes its withFolder flag as forDownload.
     */
    public abstract void prepareListForDeleteAndGet(boolean forUpload, boolean forDownload, String fullPath, List<FileModel> sourceFilesList, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract void listPath(SortMode sortingMode, List<FileModel> files, String currentPath, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract void getGetSizeFileModels(boolean isActiveSession, String currentPath, final List<FileModel> originFileModels, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract void rename(String sourcePath, String newName, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract void changePath(String relativePathFromCurrent, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract void remove(String fullPath, boolean isFolder, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract void makeDirectory(String fullPath, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract void requestHomePath(OnLibTermiusSftpSessionActionListener actionListener);

    /**
     * FileSystemSession passes its direction value as id and its relativePathFromSource as
     * fileName.
     */
    public abstract void transferFile(int id, String sourcePath, String targetPath, String fileName, boolean forceTransfer, boolean replaceFiles, SftpManager targetManager, SftpManager sourceManager, SftpTransferController2 transferController, OnLibTermiusSftpSessionActionListener actionListener);

    /**
     * As in transferFile, id receives the direction value from FileSystemSession.
     */
    public abstract void transferDirectory(int id, boolean forCopy, String sourcePath, OnLibTermiusSftpSessionActionListener actionListener);

    /**
     * permissionInt is the mode integer given to FileSystemSession.changeMode, passed on
     * unchanged.
     */
    public abstract void changeMode(String fullPath, int permissionInt, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract IFileStreamController getFileReader(String sourcePath, IReadFileCallback readFileCallback);

    /**
     * The file size is an int, so the type limits it to Integer.MAX_VALUE bytes.
     */
    public abstract IFileStreamController getFileWriter(String fullTargetPath, int fileSize, IWriteFileCallback writeFileCallback);

    public abstract Bucket getS3Bucket();

    public abstract AmazonS3Client getS3Client();

    /**
     * The current path is returned synchronously, with no listener.
     */
    public abstract String getCurrentPath();

    public abstract void cancelTransferring();

    public abstract void fetchStorageClass(String sourcePath, BaseSftpManager.StorageClassListener storageClassListener);

    public abstract void changeStorageClass(String fullPath, StorageClass newStorageClass, BaseSftpManager.StorageClassListener storageClassListener);

    public abstract List<FileModel> prepareListFilesForUpload(String currentPath, List<FileModel> files);

    public abstract void getPutSizeFileModels(String currentPath, List<FileModel> pathsList);
}
