/*
 * Gives the app a session object for file system work and passes each operation to a
 * FileSystemSessionTransport. Listing, navigation, rename, remove, mkdir, chmod, file and
 * directory transfers, stream readers and writers, and S3 bucket, client and storage class access
 * are forwarded without change. Results come back through the caller's listener or a returned
 * object. The constructor installs a state listener on the transport, so the transport's connect,
 * disconnect and failure events become this session's own notifications. The session also holds a
 * host id, which the creator sets after construction.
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

import app.terminal.session.base.BaseSession;
import app.terminal.session2.Session;
import app.terminal.model.SortMode;
import app.sftp.files.FileModel;
import app.terminal.session.SessionType;

import java.util.List;

public class FileSystemSession extends BaseSession<FileSystemSessionTransport> {

    /**
     * Host id of the session; it stays 0 until setHostId is called.
     */
    private long mHostId;
    /**
     * Bridges transport state into this session's notifications, and is the only path by which a
     * transport connect or disconnect reaches this session's listeners.
     */
    private Session.StateListener mOnFileSystemSessionTransportStateChanged = new Session.StateListener() {
        @Override
        public void onConnected() {
            notifyOnConnect();
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnect();
        }

        @Override
        public void onFail(Exception exception) {
            // The failure message is added to the session log before listeners hear of the
            // failure.
            getSessionLogger().addMessage(exception.getMessage());
            notifyFailed(exception);
        }
    };

    public FileSystemSession(FileSystemSessionTransport transport) {
        super(SessionType.FileSystem, transport);
        this.mTransport = transport;
        // The setter on the transport stores a single listener, so this call replaces any listener
        // that was registered on that transport before.
        mTransport.setOnFileSystemTransportStateChangedListener(mOnFileSystemSessionTransportStateChanged);
    }

    @Override
    protected void onConnectProcessingSuccessful() {

    }

    @Override
    protected void onConnectProcessingFailed(Exception exception) {
        // A failure while connecting is logged and reported in the same way as a transport
        // failure.
        getSessionLogger().addMessage(exception.getMessage());
        notifyFailed(exception);
    }

    @Override
    protected void onDisconnectProcessingSuccessful() {

    }

    public void prepareListForDeleteAndGet(boolean forUpload, boolean withFolder, String fullPath, List<FileModel> sourceFilesList, OnLibTermiusSftpSessionActionListener actionListener) {
        // withFolder is passed as the transport's forDownload argument.
        mTransport.prepareListForDeleteAndGet(forUpload, withFolder, fullPath, sourceFilesList, actionListener);
    }

    public void listPath(SortMode sortingMode, List<FileModel> files, String currentPath, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.listPath(sortingMode, files, currentPath, actionListener);
    }

    public void getGetSizeFileModels(boolean isActiveSession, String currentPath, final List<FileModel> originFileModels, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.getGetSizeFileModels(isActiveSession, currentPath, originFileModels, actionListener);
    }

    public void rename(String sourcePath, String newName, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.rename(sourcePath, newName, actionListener);
    }

    public void changePath(String relativePathFromCurrent, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.changePath(relativePathFromCurrent, actionListener);
    }

    public void remove(String path, boolean isFolder, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.remove(path, isFolder, actionListener);
    }

    public void makeDirectory(String path, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.makeDirectory(path, actionListener);
    }

    public void requestHomePath(OnLibTermiusSftpSessionActionListener callback) {
        mTransport.requestHomePath(callback);
    }

    public void transferFile(int direction, String sourcePath, String targetPath, String relativePathFromSource, boolean forceTransfer, boolean replaceFiles, SftpManager targetManager, SftpManager sourceManager, SftpTransferController2 transferController, OnLibTermiusSftpSessionActionListener callback) {
        // direction is passed as the transport's id argument, and relativePathFromSource as its
        // fileName argument.
        mTransport.transferFile(direction, sourcePath, targetPath, relativePathFromSource, forceTransfer, replaceFiles, targetManager, sourceManager, transferController, callback);
    }

    public void transferDirectory(int direction, boolean forCopy, String sourcePath, OnLibTermiusSftpSessionActionListener callback) {
        mTransport.transferDirectory(direction, forCopy, sourcePath, callback);
    }

    public void changeMode(String fullPath, int mode, OnLibTermiusSftpSessionActionListener callback) {
        mTransport.changeMode(fullPath, mode, callback);
    }

    public IFileStreamController getFileReader(String sourcePath, IReadFileCallback readFileCallback) {
        return mTransport.getFileReader(sourcePath, readFileCallback);
    }

    public IFileStreamController getFileWriter(String fullTargetPath, int fileSize, IWriteFileCallback writeFileCallback) {
        return mTransport.getFileWriter(fullTargetPath, fileSize, writeFileCallback);
    }

    public Bucket getS3Bucket() {
        return mTransport.getS3Bucket();
    }

    public AmazonS3Client getS3Client() {
        return mTransport.getS3Client();
    }

    public String getCurrentPath() {
        return mTransport.getCurrentPath();
    }

    public void getStorageClass(String sourcePath, BaseSftpManager.StorageClassListener storageClassListener) {
        // The storage class is not returned; it arrives through storageClassListener.
        mTransport.fetchStorageClass(sourcePath, storageClassListener);
    }

    public void changeStorageClass(String fullPath, StorageClass newStorageClass, BaseSftpManager.StorageClassListener storageClassListener) {
        mTransport.changeStorageClass(fullPath, newStorageClass, storageClassListener);
    }

    public void cancelTransferring() {
        mTransport.cancelTransferring();
    }

    public long getHostId() {
        return mHostId;
    }

    public void setHostId(long mHostId) {
        this.mHostId = mHostId;
    }

    public List<FileModel> prepareListOfLocalFiles(String currentPath, List<FileModel> files) {
        // This delegates to the transport's prepareListFilesForUpload and, unlike most operations
        // here, returns its list directly.
        return mTransport.prepareListFilesForUpload(currentPath, files);
    }

    public void getPutSizeFileModels(String currentPath, List<FileModel> pathsList) {
        // No listener is given, so any outcome depends on the transport alone.
        mTransport.getPutSizeFileModels(currentPath, pathsList);
    }
}
