/*
 * Runs file transfers, browsing and file operations for one file-system session, handing each
 * request to FileSystemSession along with the current action listener. A transfer starts with one
 * of the start methods, which records the destination path, the source and destination managers,
 * the entry list and the progress monitor. For local sources, sizes are summed and
 * prepareListForUpload picks a direction code; for remote sources, sizing is requested from the
 * session. transferEntries then loads the list, and transferNextFileFromList sends one entry per
 * call. Navigation keeps a back/forward history in the inherited path list and index.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.transfer.BaseSftpManager;
import com.server.auditor.ssh.client.transfer.SftpCalcSizeListener;
import com.server.auditor.ssh.client.transfer.SftpTransferController2;

import app.sftp.files.FileModel;
import app.terminal.model.SortMode;
import app.terminal.session.TerminalSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The listener, entry list, first-file flag and progress monitor are shared by all transfer
 * methods, so a start method must run before transferNextFileFromList or endOfTransferring.
 */
public class SftpManager extends BaseSftpManager {

    /**
     * Direction codes passed as the action id to FileSystemSession.transferFile; only the three
     * local-source codes are chosen in this class.
     */
    public static final int FROM_LOCAL_TO_REMOTE = 0;
    public static final int FROM_REMOTE_TO_REMOTE = 1;
    public static final int FROM_REMOTE_TO_LOCAL = 2;
    public static final int FROM_LOCAL_TO_LOCAL = 3;
    public static final int FROM_S3_TO_LOCAL = 4;
    public static final int FROM_S3_TO_REMOTE = 5;
    public static final int FROM_S3_TO_S3 = 6;
    public static final int FROM_LOCAL_TO_S3 = 7;
    public static final int FROM_REMOTE_TO_S3 = 8;

    protected OnLibTermiusSftpSessionActionListener mOnLibTermiusSftpSessionActionListener;

    private String mDestinationPath = "";
    /**
     * Source directory of the entries now being sent; only transferEntries sets it, and
     * transferNextFileFromList joins it with each entry name.
     */
    private String mAbsSourcePath = "";

    /**
     * Null when the source is local storage.
     */
    private SftpManager mSourceSftpManager;
    /**
     * Null when the destination is local storage; prepareListForUpload treats null as a
     * local-to-local copy.
     */
    private SftpManager mDestinationSftpManager;

    /**
     * Holds the very list given to a start method, so transferEntries and transferNextFileFromList
     * clear and shrink the caller's list.
     */
    private List<FileModel> mListFileSystemEntry;

    public FileSystemSession mFileSystemSession;

    private long mId;

    /**
     * True until the first entry of a batch is sent; later entries pause the monitor first.
     */
    private boolean mIsFirstFileTransferring = true;

    protected Connection mConnection;
    private TerminalSession mTerminalSession;
    private SftpTransferController2 mSftpProgressMonitor;

    public SftpManager(FileSystemSession session, long id, Connection connection) {
        // The connection and terminal session may be null; only the session is required.
        if (session == null)
            throw new NullPointerException("Sftp Session cannot be null");

        mFileSystemSession = session;

        mId = id;
        mConnection = connection;
    }

    public SftpManager(FileSystemSession session, long id, Connection connection, TerminalSession terminalSession) {
        this(session, id, connection);
        mTerminalSession = terminalSession;
    }

    public FileSystemSession getFileSystemSession() {
        return mFileSystemSession;
    }

    public void setLibTermiusSftpActionListener(OnLibTermiusSftpSessionActionListener onLibTermiusSftpSessionActionListener) {
        mOnLibTermiusSftpSessionActionListener = onLibTermiusSftpSessionActionListener;
    }

    /**
     * Needs a monitor set by an earlier start method. The destination manager is kept; only the
     * source manager and first-file flag are reset.
     */
    public void endOfTransferring() {
        timber.log.Timber.d("--- End of transferring");
        mSftpProgressMonitor.pause();
        mSftpProgressMonitor.stop();

        mSourceSftpManager = null;
        mIsFirstFileTransferring = true;
    }

    public void startTransferFilesFromRemoteHostToLocalStorage(String absSourcePath, List<FileModel> list,
                                                               String dir, SftpManager sourceSftpManager,
                                                               SftpTransferController2 sftpProgressMonitor) {

        this.mSourceSftpManager = sourceSftpManager;
        this.mDestinationSftpManager = null;

        this.mDestinationPath = dir;
        this.mListFileSystemEntry = list;
        this.mSftpProgressMonitor = sftpProgressMonitor;
        // absSourcePath goes in as the path whose entries are sized on the remote host.
        getSizeOfFilesOnRemoteHost(false, absSourcePath, list);
    }

    public void startTransferFilesFromLocalStorageToRemoteHost(String absSourcePath, String remoteDir,
                                                               SftpManager destinationSftpManager,
                                                               List<FileModel> list,
                                                               SftpTransferController2 sftpProgressMonitor) {
        this.mDestinationPath = remoteDir;
        this.mSourceSftpManager = null;
        this.mDestinationSftpManager = destinationSftpManager;

        this.mListFileSystemEntry = list;
        this.mSftpProgressMonitor = sftpProgressMonitor;
        getSizeOfLocalFiles(absSourcePath, mListFileSystemEntry);
    }

    public void startTransferFilesBetweenRemoteHosts(String absSourcePath, String remoteDir,
                                                     SftpManager sourceSftpManager,
                                                     SftpManager destinationSftpManager,
                                                     List<FileModel> list,
                                                     SftpTransferController2 sftpProgressMonitor) {
        this.mDestinationPath = remoteDir;
        this.mSourceSftpManager = sourceSftpManager;
        this.mDestinationSftpManager = destinationSftpManager;

        this.mListFileSystemEntry = list;
        this.mSftpProgressMonitor = sftpProgressMonitor;
        // True marks this as a remote-to-remote transfer in the session's sizing request.
        getSizeOfFilesOnRemoteHost(true, absSourcePath, mListFileSystemEntry);
    }

    public void startTransferFromLocalToLocal(String absSourcePath, String localDir,
                                              List<FileModel> list,
                                              SftpTransferController2 sftpProgressMonitor) {
        this.mDestinationPath = localDir;
        this.mSourceSftpManager = null;
        this.mDestinationSftpManager = null;

        this.mListFileSystemEntry = list;
        this.mSftpProgressMonitor = sftpProgressMonitor;
        getSizeOfLocalFiles(absSourcePath, mListFileSystemEntry);
    }
    
    /**
     * Each call removes and sends the head of the list, so repeated calls walk the list in order.
     * An empty list ends the batch: the monitor is stopped and the first-file flag reset for the
     * next batch.
     */
    public void transferNextFileFromList(int actionId) {
        if (!mListFileSystemEntry.isEmpty()) {
            if (mIsFirstFileTransferring) {
                mIsFirstFileTransferring = false;
            } else {
                mSftpProgressMonitor.pause();
            }

            FileModel file = mListFileSystemEntry.get(0);
            mListFileSystemEntry.remove(0);
            // With destination "/home/u" and entry "a.txt", the target becomes "/home/u/a.txt".
            String newDir = String.format("%s/%s", mDestinationPath, file.getName());

            // S3 destinations take the destination directory itself
            if (mDestinationSftpManager != null && mDestinationSftpManager.isS3Manager())
                newDir = mDestinationPath;

            // The source path uses File.separator, while the target is always built with "/".
            mSftpProgressMonitor.onTransferProgress(1, mAbsSourcePath + File.separator + file.getName(), newDir, file.getSize());

            // Checked after the removal, so when one entry was left this is true and the session
            // is told it is the last file.
            boolean isLastFile = (mListFileSystemEntry.isEmpty());

            mFileSystemSession.transferFile(actionId, mAbsSourcePath, file.getName(), newDir, isLastFile, file.isDirectory(), mSourceSftpManager, mDestinationSftpManager, mSftpProgressMonitor, mOnLibTermiusSftpSessionActionListener);
        } else {
            mSftpProgressMonitor.pause();
            mSftpProgressMonitor.stop();
            mIsFirstFileTransferring = true;
        }
    }
    
    /**
     * Replaces the stored entries with the prepared list and starts sending at once.
     */
    public void transferEntries(int actionId, String absSourcePath, List<FileModel> list) {
        this.mAbsSourcePath = absSourcePath;
        mListFileSystemEntry.clear();
        mListFileSystemEntry.addAll(list);
        transferNextFileFromList(actionId);
    }

    public void cancelTransferring() {
        timber.log.Timber.d("--- Cancel of transferring");
        mFileSystemSession.cancelTransferring();
    }

    @Override
    public long getId() {
        return this.mId;
    }

    @Override
    public void getChannelPath() {
        // Must be called before getRealCurrentPath, which only reports the cached mCurrentPath.
        mCurrentPath = mFileSystemSession.getCurrentPath();
    }

    @Override
    public void getRealCurrentPath() {
        mOnLibTermiusSftpSessionActionListener.onGetPathRequestFinished(mCurrentPath);
    }

    @Override
    public Connection getSshConnection() {
        return mConnection;
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    @Override
    public boolean isS3Manager() {
        return false;
    }

    @Override
    public TerminalSession getTerminalSession() {
        return mTerminalSession;
    }

    @Override
    public void cdBackward() {
        timber.log.Timber.d("--- cdBackward()");
        // An index that lands past the end of the history is pulled back to its last entry.
        mIdxHistory--;
        if (mIdxHistory >= mHistroryPaths.size()) {
            mIdxHistory = mHistroryPaths.size() - 1;
        }
        cdWithoutHistory(mHistroryPaths.get(mIdxHistory));
    }

    @Override
    public void cdForward() {
        timber.log.Timber.d("--- cdForward()");
        mIdxHistory++;
        cdWithoutHistory(mHistroryPaths.get(mIdxHistory));
    }

    @Override
    protected void cdWithoutHistory(String path) {
        timber.log.Timber.d("--- cdWithoutHistory: %s", path);
        mFileSystemSession.changePath(path, mOnLibTermiusSftpSessionActionListener);
    }

    /**
     * Seeds the history only when it is empty; later calls do nothing.
     */
    public void initHistory(String path) {
        if (mHistroryPaths.size() == 0) {
            mHistroryPaths.add(path);
        }
    }

    public void addHistory(String path) {
        // When the index is not at the end, every forward entry is dropped from the tail. With
        // paths [a,b,c,d] and index 1, the loop removes two entries, leaving [a,b].
        if (mIdxHistory != mHistroryPaths.size() - 1) {
            for (int idx = mIdxHistory + 1, len = mHistroryPaths.size(); idx < len; idx++) {
                mHistroryPaths.remove(mHistroryPaths.size() - 1);
            }
        }
        mIdxHistory++;
        // A path equal to the last entry is not appended again, though the index has already
        // advanced.
        if (mHistroryPaths.size() != 0) {
            if (mHistroryPaths.get(mHistroryPaths.size() - 1).equals(path))
                return;
        }
        mHistroryPaths.add(path);
    }

    @Override
    public void ls() {
        // Lists again only after a sort mode has been set by ls(SortMode).
        if (mSortType != null) {
            timber.log.Timber.d("--- ls()");
            ls(mSortType);
        }
    }

    @Override
    public void ls(SortMode type) {
        // The sort mode is stored so that ls() can repeat this listing.
        mSortType = type;
        timber.log.Timber.d("--- ls() type: %s", type);
        mFileSystemSession.listPath(type, new ArrayList<>(), mCurrentPath, mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void cd(String path) {
        timber.log.Timber.d("--- cd path: %s", path);
        mFileSystemSession.changePath(path, mOnLibTermiusSftpSessionActionListener);
        addHistory(path);
    }

    @Override
    public void getStorageClass(String remotePath, BaseSftpManager.StorageClassListener listener) {
        // The listener is never invoked here.
        timber.log.Timber.d("--- Method only for S3Manager");
    }

    @Override
    public void changeStorageClass(String remotePath, StorageClass storageClass, BaseSftpManager.StorageClassListener listener) {
        timber.log.Timber.d("--- Method only for S3Manager");
    }

    @Override
    public void calculateSizeChoosen(String currentPath, List<FileModel> entries, SftpCalcSizeListener onSftpCalcSizeListener) {
        mOnSftpCalcSizeListener = onSftpCalcSizeListener;
        long size = 0;
        for (FileModel entry: entries) {
            size += entry.getSize();
        }
        onSftpCalcSizeListener.onSizeCalculated(size);
    }

    @Override
    public void changeMode(String remotePath, int permissions) {
        mFileSystemSession.changeMode(remotePath, permissions, mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void rename(String oldPath, String newPath) {
        mFileSystemSession.rename(oldPath, newPath, mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void requestHomePath() {
        mFileSystemSession.requestHomePath(mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void mkDir(String path) {
        mFileSystemSession.makeDirectory(path, mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public boolean putPath(String path) {
        return putPath(path, null);
    }

    @Override
    public boolean putPath(String path, TerminalSession session) {
        // An explicit session wins over this manager's own terminal session; false means neither
        // was available and no text was sent.
        if (session != null) {
            session.sendText(path);
            return true;
        } else if (mTerminalSession != null) {
            mTerminalSession.sendText(path);
            return true;
        }
        return false;
    }

    @Override
    public void rm(FileModel entry) {
        timber.log.Timber.d("--- rm entry: %s", entry.getName());
        mFileSystemSession.remove(entry.getName(), entry.isDirectory(), mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void rm(List<FileModel> entries) {
        timber.log.Timber.d("--- rm entries count: %s", entries.size());
        // Uses the same session call as preparePutList, but with the first flag true and the
        // inner-upload flag false.
        mFileSystemSession.prepareListForDeleteAndGet(true, false, mCurrentPath, entries, mOnLibTermiusSftpSessionActionListener);
    }

    /**
     * Sums the byte lengths of all files below source, recursing into subdirectories. listFiles
     * returns null for a path that is not a readable directory, and that case counts as 0.
     */
    private long getLocalDirectorySize(String source) {
        long length = 0;

        File[] files = (new File(source)).listFiles();
        if (files != null) {
            for (File file :files) {
                length += file.isDirectory() ? getLocalDirectorySize(file.getAbsolutePath()) : file.length();
            }
        }

        return length;
    }

    public void getSizeOfFilesOnRemoteHost(boolean isUploadInside, String destPath,
                                           List<FileModel> listFileSystemEntry) {
        mFileSystemSession.getGetSizeFileModels(isUploadInside, destPath, listFileSystemEntry, mOnLibTermiusSftpSessionActionListener);
    }

    /**
     * Directories are measured on disk under destPath/name, and plain files use their model size.
     * A 10-byte file plus a folder holding 5- and 7-byte files gives 22.
     */
    public void getSizeOfLocalFiles(String destPath, List<FileModel> listFileSystemEntry) {
        long size = 0;
        for (FileModel entry : listFileSystemEntry) {
            size += entry.isDirectory() ? getLocalDirectorySize(String.format("%s/%s", destPath, entry.getName())) : entry.getSize();
        }

        prepareListForUpload(destPath, size);
    }

    /**
     * The monitor offset is set from the total size before the session is asked to prepare the
     * list.
     */
    public void preparePutList(boolean isInnerUpload, String destPath, long size) {
        mSftpProgressMonitor.setOffset(size);
        mFileSystemSession.prepareListForDeleteAndGet(false, isInnerUpload, destPath, mListFileSystemEntry,
                mOnLibTermiusSftpSessionActionListener);
    }

    public void prepareListForUpload(String destPath, long size) {
        mSftpProgressMonitor.setOffset(size);
        // The session expands the stored entries into the list that is actually sent.
        List<FileModel> list = mFileSystemSession.prepareListOfLocalFiles(destPath, mListFileSystemEntry);

        for (FileModel entry : list) {
            timber.log.Timber.d("---  File for upload: %s", entry.getName());
        }

        // The direction code depends only on the destination manager, since the source is always
        // local here.
        if (mDestinationSftpManager != null) {
            if (mDestinationSftpManager.isS3Manager())
                transferEntries(FROM_LOCAL_TO_S3, destPath, list);
            else
                transferEntries(FROM_LOCAL_TO_REMOTE, destPath, list);
        } else {
            //local to local
            transferEntries(FROM_LOCAL_TO_LOCAL, destPath, list);
        }

    }

    /**
     * The given list is reversed in place, so the caller sees it in reverse order afterwards. Each
     * entry is removed relative to mCurrentPath.
     */
    public void removePreparedEntries(List<FileModel> entriesForPut) {
        Collections.reverse(entriesForPut);
        for (FileModel entry : entriesForPut) {
            mFileSystemSession.remove(mCurrentPath + "/" + entry.getName(), entry.isDirectory(), mOnLibTermiusSftpSessionActionListener);
        }
    }
}
