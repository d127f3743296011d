/*
 * Wraps an SSH client as a file-system session: each operation hands the client an anonymous
 * callback that turns the numeric result code into a message string or an event on the caller's
 * listener. Two listeners installed in the constructor track connection state, and callers are
 * told of a connection only when the SFTP channel reports ready after the SSH layer has connected.
 * The working directory lives in one field that path lookups set and that other sessions read when
 * they build transfer targets. Folder scans recurse level by level through asynchronous listings,
 * and file copies go to a transfer object whose latest instance can be cancelled.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import android.text.TextUtils;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.ssh.connection.ConnectionListener;
import com.valmenex.termius.libtermius.sftp.DirEntry;
import com.valmenex.termius.libtermius.sftp.FileAttributes;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IGeneralCallback;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IReadLinkCallback;
import com.valmenex.termius.libtermius.sftp.IStatCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;
import com.valmenex.termius.libtermius.wrappers.options.SftpOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.LsCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.ScanFolderCallback;
import com.server.auditor.ssh.client.sftp.aws.manager.AwsSftpManager;
import com.server.auditor.ssh.client.transfer.BaseSftpManager;
import com.server.auditor.ssh.client.transfer.SftpTransferController2;

import app.sftp.files.FileModel;
import app.sftp.files.FileUtils;
import app.terminal.model.SortMode;
import app.terminal.session2.LogCollector;
import logging.core.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SftpSessionTransport extends FileSystemSessionTransport {

    /**
     * Created once in the constructor and never reassigned; every remote operation below goes
     * through it.
     */
    private LibTermiusSshClient mSftpClient;

    private IFileStreamController mFileReader;
    private IFileStreamController mFileWriter;

    /**
     * Holds only the most recent file transfer started by transferFile, which is the one
     * cancelTransferring stops.
     */
    private SftpFileTransfer mSftpFileTransfer;

    /**
     * Working directory returned by getCurrentPath; it is replaced on successful changePath and
     * requestHomePath replies and by setChannelPath.
     */
    private String mChannelPath = "";

    /**
     * Last state reported by the SSH connection listener; the SFTP ready event is forwarded only
     * while this is CONNECTED.
     */
    private SshState sshState = SshState.DISCONNECTED;

    /**
     * Reacts to SFTP channel events; a channel failure is reported whatever the SSH state is.
     */
    private OnSftpStateChanged mOnSftpStateChanged = new OnSftpStateChanged() {

        @Override
        public void onFailed() {
            notifyOnFail(new Exception("Sftp connection was failed"));
        }

        @Override
        public void onReady() {
            // A ready event that arrives while the SSH layer is disconnected or failed is dropped,
            // so callers hear of a connection only once both layers are up.
            if (sshState == SshState.CONNECTED) {
                notifyOnConnected();
            }
        }
    };

    /**
     * Records the SSH state for the SFTP listener above; the SSH connect event itself is not
     * forwarded to callers.
     */
    private ConnectionListener mOnClientStateChanged = new ConnectionListener() {
        @Override
        public void onConnected() {
            sshState = SshState.CONNECTED;
        }

        @Override
        public void onDisconnected() {
            sshState = SshState.DISCONNECTED;
            notifyOnDisconnected();
        }

        @Override
        public void onFailed(Exception e) {
            sshState = SshState.FAILED;
            notifyOnFail(e);
        }
    };

    /**
     * Both listeners are registered here, before connect() can be called, so no state event from
     * the connection is missed.
     */
    public SftpSessionTransport(SshOptions sshOptions) {
        this.mSftpClient = new LibTermiusSshClient(sshOptions);
        this.mSftpClient.setSftpOptions(new SftpOptions());
        this.mSftpClient.setOnSftpStateChanged(mOnSftpStateChanged);
        this.mSftpClient.setOnClientStateChangedListener(mOnClientStateChanged);
    }

    // Picks the transfer direction code from which side is local (no manager) and which side is S3.
    private int correctTransferringDirection(SftpManager sourceSession, SftpManager destSession, int sftpFileTransferDirection) {
        // The incoming code is always overwritten, because the cases below cover every combination
        // of null and S3 managers. For example, a null source with an S3 destination gives 7, and
        // two non-S3 managers give 1.
        if (sourceSession == null && destSession == null) {
            sftpFileTransferDirection = 3;
        } else {
            if (sourceSession == null && destSession != null) {
                if (destSession.isS3Manager()) {
                    sftpFileTransferDirection = 7;
                } else {
                    sftpFileTransferDirection = 0;
                }
            } else {
                if (sourceSession != null && destSession == null) {
                    if (sourceSession.isS3Manager()) {
                        sftpFileTransferDirection = 4;
                    } else {
                        sftpFileTransferDirection = 2;
                    }
                } else {
                    if (sourceSession != null && destSession != null) {
                        if (sourceSession.isS3Manager() && destSession.isS3Manager()) {
                            sftpFileTransferDirection = 6;
                        } else {
                            if (sourceSession.isS3Manager() && !destSession.isS3Manager()) {
                                sftpFileTransferDirection = 5;
                            } else {
                                if (!sourceSession.isS3Manager() && destSession.isS3Manager()) {
                                    sftpFileTransferDirection = 8;
                                } else {
                                    if (!sourceSession.isS3Manager() && !destSession.isS3Manager()) {
                                        sftpFileTransferDirection = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return sftpFileTransferDirection;
    }

    /**
     * Lists one child folder and reports its contents with names relative to rootPath. For
     * example, folder a holding b yields an entry named a/b (using the platform separator), so the
     * next level lists rootPath + "/a/b".
     */
    private void lsDirectory(final String rootPath, final FileModel entry, final LsCallback lsCallback) {
        final List<FileModel> foundEntriesByLs = new ArrayList<>();

        mSftpClient.listPath(rootPath + "/" + entry.getName(), new IListDirCallback() {
            @Override
            public void onSuccess(final DirEntry[] source) {
                List<DirEntry> entries = Arrays.asList(source);

                for (DirEntry dirEntry : entries) {
                    // Skipping the self and parent links keeps the scan from listing the same
                    // folders again without end.
                    if (!".".equals(dirEntry.getName()) && !"..".equals(dirEntry.getName())) {
                        FileModel dirEntry1 = FileModel.fromDirEntry(dirEntry);
                        dirEntry1.setName(entry.getName() + File.separator + dirEntry.getName());
                        foundEntriesByLs.add(dirEntry1);
                    }
                }

                // The list is handed over only after the whole listing is in; an error hands over
                // no entries at all.
                lsCallback.lsFinishedSuccess(foundEntriesByLs);
            }

            @Override
            public void onError(int errorCode) {
                lsCallback.lsFinishedError();
            }
        });
    }

    // Collects entries level by level: lists every folder of the current level, then recurses into the results.
    private void scanEntries(final String absPath, final List<FileModel> resultList,
                             final List<FileModel> entries, final ScanFolderCallback scanFolderCallback) {
        // Every entry, folder or not, goes into resultList; folders are also queued so their
        // contents can be listed.
        final List<FileModel> folders = new ArrayList<>();
        final List<FileModel> entriesForNextStep = new ArrayList<>();

        for (FileModel entry : entries) {
            if (entry.isDirectory()) {
                resultList.add(entry);
                folders.add(entry);
            } else {
                resultList.add(entry);
            }
        }

        // Fixed before any listing starts, so the counter below can tell when every reply for this
        // level has arrived.
        final int countOfFolders = folders.size();

        if (countOfFolders != 0) {
            LsCallback lsCallback = new LsCallback() {

                // One counter is shared by every listing of this level. Success and error both
                // count, so a failed folder does not stall the scan, but its contents are left
                // out.
                int callbacksCounter = 0;

                @Override
                public void lsFinishedSuccess(List<FileModel> entries) {
                    entriesForNextStep.addAll(entries);
                    callbacksCounter++;

                    // Only the last reply starts the next level, which uses the children collected
                    // from all folders of this one. Example: with folders a and b, two replies
                    // arrive, then a/x and b/y form the next level.
                    if (callbacksCounter == countOfFolders) {
                        scanEntries(absPath, resultList, entriesForNextStep, scanFolderCallback);
                    }
                }

                @Override
                public void lsFinishedError() {
                    callbacksCounter++;

                    if (callbacksCounter == countOfFolders) {
                        scanEntries(absPath, resultList, entriesForNextStep, scanFolderCallback);
                    }
                }
            };

            for (FileModel folder : folders) {
                lsDirectory(absPath, folder, lsCallback);
            }
        } else {
            // A level without folders ends the recursion; its files are already in resultList.
            scanFolderCallback.scanFinished();
        }
    }

    // Escapes backslashes, '?' and '*' in the path.
    private String updatePath(String path) {
        // Backslashes are doubled first so that the escapes added for '?' and '*' are not doubled
        // again. Example: a?b*c becomes a\?b\*c, and a\b becomes a\\b. Null or empty paths are
        // returned unchanged.
        if (!TextUtils.isEmpty(path)) {
            path = path.replaceAll("\\\\", "\\\\\\\\");
            path = path.replaceAll("\\?", "\\\\?");
            path = path.replaceAll("\\*", "\\\\*");
        }

        return path;
    }

    @Override
    public void cancelTransferring() {
        Logger.log("--- CancelTransferring: %s", mSftpFileTransfer);
        // Only the transfer started last is stopped; the field is null until a file transfer has
        // been started.
        if (mSftpFileTransfer != null) {
            mSftpFileTransfer.stopTransfer();
        }
    }

    @Override
    public void changeMode(final String pathToFile, int mode,
                           final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        Logger.log("--- changeMode path: %s mode: %s", pathToFile, mode);

        mSftpClient.changeMode(pathToFile, mode, new IGeneralCallback() {
            @Override
            public void onError(int errorCode) {
                // An error is reported as a non-empty message and success as an empty string, the
                // convention the listener callbacks below also follow.
                sftpActionsListener.onChangeModeRequestFinished("Change mode error: " + SftpOptions.getErrorByCode(errorCode));
            }

            @Override
            public void onSuccess() {
                sftpActionsListener.onChangeModeRequestFinished("");
            }
        });
    }

    @Override
    public void changePath(String path, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        Logger.log("---> changePath();");

        mSftpClient.requestRealPath(updatePath(path), new IReadLinkCallback() {
            @Override
            public void onSuccess(String path) {
                // The working directory becomes the server's resolved path, not the string that
                // was requested.
                mChannelPath = path;
                sftpActionsListener.onGetPathRequestFinished(path);
            }

            @Override
            public void onError(int code) {
                Logger.log("------ error changePath: %s", SftpOptions.getErrorByCode(code));
                sftpActionsListener.onError(code);
            }
        });
    }

    @Override
    public void connect() {
        mSftpClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        mSftpClient.close();
    }

    @Override
    public String getCurrentPath() {
        return mChannelPath;
    }

    @Override
    public IFileStreamController getFileReader(String destPath, final IReadFileCallback readFileCallback) {
        // Returns null when there is no client, so callers have to check the result.
        if (mSftpClient != null) {
            return mSftpClient.getSftpFileReader(destPath, readFileCallback);
        }

        return null;
    }

    @Override
    public IFileStreamController getFileWriter(String destPath, int openMode, final IWriteFileCallback writeFileCallback) {
        if (mSftpClient != null) {
            return mSftpClient.getSftpFileWriter(destPath, openMode, writeFileCallback);
        }
        return null;
    }

    @Override
    public void getGetSizeFileModels(final boolean isFileTransferBetweenRemoteHosts, final String path, List<FileModel> fileSystemEntries, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        Logger.log("---> getGetSizeModels() path: %s fileSystemEntriesCount: %s", path, fileSystemEntries.size());

        // One-element arrays let the callbacks, which cannot assign captured locals, update the
        // running sum and the reply count.
        final long[] totalSize = { 0L };
        final int[] repliesCount = { 0 };
        // Target for the reply counter; the size is read once, before any stat request is sent.
        final int entriesCount = fileSystemEntries.size();

        // The callbacks start the transfer, which drains the caller's list while this loop runs.
        for (final FileModel fileSystemEntry : new ArrayList<>(fileSystemEntries)) {
            // Entry names are joined to the parent with '/'; for example, /home and a.txt give
            // /home/a.txt.
            final String pathToFile = String.format("%s/%s", path, fileSystemEntry.getName());

            mSftpClient.requestStat(pathToFile, new IStatCallback() {
                @Override
                public void onSuccess(FileAttributes attrs) {
                    Logger.log("--- Entry: %s size: %s bytes", pathToFile, attrs.getSize());

                    totalSize[0] += attrs.getSize();

                    // The total is reported once replies for all entries have arrived; an entry
                    // whose stat request fails adds nothing to it.
                    repliesCount[0]++;
                    if (repliesCount[0] == entriesCount) {
                        sftpActionsListener.onRequestSizeExecuted(isFileTransferBetweenRemoteHosts, path, totalSize[0]);
                    }
                }

                @Override
                public void onError(int code) {
                    Logger.log("--- Entry: %s stat error: %s", pathToFile, SftpOptions.getErrorByCode(code));
                    repliesCount[0]++;
                    if (repliesCount[0] == entriesCount) {
                        sftpActionsListener.onRequestSizeExecuted(isFileTransferBetweenRemoteHosts, path, totalSize[0]);
                    }
                }
            });
        }
    }

    @Override
    public LogCollector getLogger() {
        return mSftpClient.getLogger();
    }

    @Override
    public void getPutSizeFileModels(String path, List<FileModel> fileSystemEntries) {
        Logger.log("---> getPutSizeModels();");
        // Sizes for uploads come from the local file system through FileUtils, with no SFTP
        // request.
        FileUtils.totalSize(path, fileSystemEntries);
    }

    @Override
    public boolean isConnected() {
        return mSftpClient.isConnected();
    }

    @Override
    public void listPath(final SortMode sortType, final List<FileModel> fileSystemEntries, final String path,
                         final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        Logger.log("---> listPath(%s);", path);

        IListDirCallback lsCallback = new IListDirCallback() {
            @Override
            public void onSuccess(DirEntry[] source) {
                Logger.log("---> listPath() SUCCESS!");

                List<DirEntry> entries = Arrays.asList(source);

                // An empty listing leaves fileSystemEntries untouched, but the list is still
                // sorted and reported as a success.
                if (entries.size() != 0) {
                    FileModel.convertEntries(entries, fileSystemEntries);
                }

                Logger.log("---> listPath() pre prepare");

                FileUtils.sortEntries(fileSystemEntries, path, sortType);

                Logger.log("---> listPath() pre lsFinishedRequest");
                sftpActionsListener.onLsRequestFinished(fileSystemEntries, "");
            }

            @Override
            public void onError(int code) {
                Logger.log("--- ls error: %s path: %s", code, path);
                // On failure the message holds the raw numeric code, unlike the other errors here,
                // which are mapped through SftpOptions.
                sftpActionsListener.onLsRequestFinished(fileSystemEntries, "LS error: " + code);
            }
        };

        mSftpClient.listPath(updatePath(path), lsCallback);
    }

    @Override
    public void makeDirectory(final String path, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        mSftpClient.makeSftpDirectory(path, new IGeneralCallback() {
            @Override
            public void onSuccess() {
                Logger.log("------ directory %s was created", path);
                sftpActionsListener.onMkDirRequestFinished("");
            }

            @Override
            public void onError(int code) {
                Logger.log("------ error during directory creation: %s", SftpOptions.getErrorByCode(code));
                sftpActionsListener.onMkDirRequestFinished("Error: " + SftpOptions.getErrorByCode(code));
            }
        });
    }

    @Override
    public List<FileModel> prepareListFilesForUpload(String parentHolderPath, List<FileModel> files) {
        Logger.log("--- preparePutList()");
        return FileUtils.expandDirectories(parentHolderPath, files);
    }

    @Override
    public void prepareListForDeleteAndGet(final boolean isFilesDeleted, final boolean isFilesForDownload, final String parentHolderPath, List<FileModel> files, final OnLibTermiusSftpSessionActionListener listener) {
        final List<FileModel> resultList = new ArrayList<>();

        // resultList is filled by the recursive scan and handed to the listener only after every
        // level has been listed.
        scanEntries(parentHolderPath, resultList, files, new ScanFolderCallback() {
            @Override
            public void scanFinished() {
                listener.onFilesListPrepared(isFilesDeleted, isFilesForDownload, parentHolderPath, resultList);
            }
        });
    }

    @Override
    public void remove(final String path, boolean isFolder, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        Logger.log("--- remove path: (%s) isDir: %s", path, isFolder);
        IGeneralCallback callback;

        // Folder and file removals report through different listener methods; on error the failing
        // path is passed back, on success both strings are empty.
        if (isFolder) {
            callback = new IGeneralCallback() {
                @Override
                public void onError(int errorCode) {
                    Logger.log("------ Error during directory removing: %s", SftpOptions.getErrorByCode(errorCode));
                    sftpActionsListener.onRmDirRequestFinished("Error: " + SftpOptions.getErrorByCode(errorCode),
                            path, view -> {});
                }

                @Override
                public void onSuccess() {
                    Logger.log("------ Directory was removed success");
                    sftpActionsListener.onRmDirRequestFinished("", "", view -> {});
                }
            };
        } else {
            callback = new IGeneralCallback() {
                @Override
                public void onError(int errorCode) {
                    Logger.log("------ Error during file removing: %s", SftpOptions.getErrorByCode(errorCode));
                    sftpActionsListener.onRmRequestFinished("Error: " + SftpOptions.getErrorByCode(errorCode), path);
                }

                @Override
                public void onSuccess() {
                    Logger.log("------ File was removed success");
                    sftpActionsListener.onRmRequestFinished("", "");
                }
            };
        }

        mSftpClient.removeFileOrDirectory(isFolder, path, callback);
    }

    @Override
    public void rename(String oldName, String newName, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        Logger.log("---> rename();");

        // Renaming to the same name skips the server call and reports success at once.
        if (!newName.equals(oldName)) {
            mSftpClient.rename(oldName, newName, new IGeneralCallback() {
                @Override
                public void onSuccess() {
                    sftpActionsListener.onRenameRequestFinished("");
                }

                @Override
                public void onError(int code) {
                    sftpActionsListener.onRenameRequestFinished("Rename error: " + SftpOptions.getErrorByCode(code));
                }
            });
        } else {
            sftpActionsListener.onRenameRequestFinished("");
        }
    }

    @Override
    public void requestHomePath(final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        IReadLinkCallback readLinkCallback = new IReadLinkCallback() {
            @Override
            public void onSuccess(String path) {
                mChannelPath = path;

                sftpActionsListener.onGetHomePathRequestFinished(path);
            }

            @Override
            public void onError(int code) {
                Logger.log("------ error requestSftpHomePath: %s", SftpOptions.getErrorByCode(code));
            }
        };

        mSftpClient.requestRealPath("", readLinkCallback);
    }

    public void setChannelPath(final String mChannelPath) {
        this.mChannelPath = mChannelPath;
    }

    @Override
    public void transferDirectory(final int direction, final boolean isLastFileEntry, final String path,
                                  final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        // Creates the directory on this session's side and, on success, reports it as one
        // transferred entry so the caller moves on to the next; a creation error is reported as a
        // mkdir result instead.
        mSftpClient.makeSftpDirectory(path, new IGeneralCallback() {
            @Override
            public void onSuccess() {
                Logger.log("------ directory %s was created", path);
                sftpActionsListener.onFileTransferred(direction, isLastFileEntry);
            }

            @Override
            public void onError(int code) {
                Logger.log("------ error during directory creation: %s", SftpOptions.getErrorByCode(code));
                sftpActionsListener.onMkDirRequestFinished("Error: " + SftpOptions.getErrorByCode(code));
            }
        });
    }

    @Override
    public void transferFile(int sftpFileTransferDirection,
                             String sourceDirectory,
                             String fileOrDirName,
                             String localPath,
                             boolean isFirstFileTransfer,
                             boolean isDir,
                             SftpManager fromSftpManager,
                             SftpManager toSftpManager,
                             SftpTransferController2 sftpTransferController2,
                             OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        // The direction passed in by the caller is replaced by one derived from which managers
        // exist and which of them are S3.
        sftpFileTransferDirection = correctTransferringDirection(fromSftpManager, toSftpManager, sftpFileTransferDirection);

        AmazonS3Client s3Client = null;
        Bucket s3Bucket = null;

        // Directories are created, not copied: in the destination session for codes 0, 1, 5, 7 and
        // 8, and on the local disk for codes 2 and 4.
        if (isDir) {
            switch (sftpFileTransferDirection) {
                case 0:
                case 1: {
                    // The target is built from the destination session's own working directory, so
                    // that session must already be in the intended folder.
                    final String targetDirectory = String.format("%s/%s", toSftpManager.getFileSystemSession().getCurrentPath(), fileOrDirName);
                    toSftpManager.getFileSystemSession().transferDirectory(sftpFileTransferDirection, isFirstFileTransfer, targetDirectory, sftpActionsListener);
                }
                break;

                case 2:
                case 4: {
                    new File(localPath).mkdir();
                    sftpActionsListener.onFileTransferred(sftpFileTransferDirection, isFirstFileTransfer);
                }
                break;

                case 5:
                case 7:
                case 8: {
                    final String targetDirectory = String.format("%s/%s", toSftpManager.getFileSystemSession().getCurrentPath(), fileOrDirName);

                    toSftpManager.getFileSystemSession().transferDirectory(sftpFileTransferDirection, isFirstFileTransfer, targetDirectory, sftpActionsListener);
                }
                break;
            }
        } else {
            // The file is read from sourceDirectory joined with its name; for example, /srv and
            // a.txt give /srv/a.txt.
            final String remotePath = String.format("%s/%s", sourceDirectory, fileOrDirName);

            // Only an S3 destination supplies a client and bucket; in every other case both stay
            // null.
            if (toSftpManager != null && toSftpManager.isS3Manager()) {
                AwsSftpManager sftpManager = (AwsSftpManager) toSftpManager;

                s3Client = sftpManager.getS3Client();
                s3Bucket = sftpManager.getS3Bucket();
            }

            // Replacing the field means cancelTransferring reaches only this newest transfer.
            mSftpFileTransfer = new SftpFileTransfer(sftpFileTransferDirection, sourceDirectory, fileOrDirName, localPath, isFirstFileTransfer,
                    fromSftpManager, toSftpManager, sftpTransferController2, sftpActionsListener, s3Client, s3Bucket);
            mSftpFileTransfer.startTransfer();
        }
    }

    /**
     * Storage class requests are ignored here, and the listener is never called.
     */
    @Override
    public void changeStorageClass(String path, StorageClass storageClass, BaseSftpManager.StorageClassListener listener) { }

    @Override
    public void fetchStorageClass(String path, BaseSftpManager.StorageClassListener listener) { }

    /**
     * This transport has no S3 bucket or client, so both getters return null.
     */
    @Override
    public Bucket getS3Bucket() {
        return null;
    }

    @Override
    public AmazonS3Client getS3Client() {
        return null;
    }

    /**
     * Tracks the SSH layer only; SFTP channel readiness is not stored.
     */
    private enum SshState {
        CONNECTED, DISCONNECTED, FAILED
    }
}
