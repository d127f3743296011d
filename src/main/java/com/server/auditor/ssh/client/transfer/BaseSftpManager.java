/*
 * Abstract base for the file-system managers that SftpConnector hands to its listener, covering
 * both SFTP and S3 backends. It keeps navigation state shared by subclasses: a list of visited
 * paths with an index into it, the current path, the sort mode and the listeners. Subclasses
 * implement the listing, file, storage-class and directory-change operations. The history fields
 * are left for subclasses to fill and move through.
 */
package com.server.auditor.ssh.client.transfer;

import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.models.connections.Connection;

import app.sftp.files.FileModel;
import app.terminal.model.SortMode;
import app.terminal.session.TerminalSession;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSftpManager {

    /**
     * Visited paths, indexed by mIdxHistory; the two history checks below treat index 0 as the
     * oldest entry and size-1 as the newest.
     */
    protected final List<String> mHistroryPaths = new ArrayList<String>();
    protected int mIdxHistory = 0;
    protected SftpSessionActionListener mOnSfptSessionActionListener;
    protected SortMode mSortType;
    protected SftpCalcSizeListener mOnSftpCalcSizeListener;

    public String mCurrentPath;

    /**
     * True only when an entry exists before the current index; an empty list gives false even if
     * the index is above 0.
     */
    public boolean hasBackwardHistory() {
        return mIdxHistory > 0 && mHistroryPaths.size() > 0;
    }

    public boolean hasForwardHistory() {
        // With an empty list size-1 is -1, so index 0 gives false; with 3 paths, index 1 gives
        // true and index 2 gives false.
        return mIdxHistory < mHistroryPaths.size() - 1;
    }

    /**
     * Defaults to null for managers without a bucket; subclasses can override it.
     */
    public String getBucketName() {
        return null;
    }


    public void setCurrentPath(String currentPath) {
        this.mCurrentPath = currentPath;
    }

    public void setSftpActionListener(SftpSessionActionListener onSfptSessionActionListener) {
        this.mOnSfptSessionActionListener = onSfptSessionActionListener;
    }

    public abstract void requestHomePath();
    public abstract void ls();
    public abstract void ls(SortMode sort);
    public abstract void mkDir(String name);
    public abstract void rm(final FileModel model);
    public abstract void rm(final List<FileModel> model);
    public abstract void rename(final String old, final String newName);
    public abstract boolean putPath(String currentDir);
    public abstract boolean putPath(String currentDir, TerminalSession terminalSession);
    public abstract void changeMode(String path, final int mode);
    public abstract void changeStorageClass(String path, StorageClass storageClass, StorageClassListener storageClassListener);
    public abstract void getStorageClass(String path, StorageClassListener storageClassListener);
    public abstract void cd(String currentDir);
    protected abstract void cdWithoutHistory(String currentDir);
    public abstract void getChannelPath();
    public abstract void cdBackward();
    public abstract void cdForward();
    public abstract void calculateSizeChoosen(final String selectedItem, final List<FileModel> filesList, final SftpCalcSizeListener listener);
    public abstract void getRealCurrentPath();
    public abstract TerminalSession getTerminalSession();
    public abstract Connection getSshConnection();
    public abstract boolean isS3Manager();
    public abstract boolean isLegacy();
    public abstract long getId();

    /**
     * Callback passed to changeStorageClass and getStorageClass: it receives a storage class, then
     * a separate completion call.
     */
    public interface StorageClassListener {
        void onStorageClassChanged(StorageClass storageClass);

        void onFinished();
    }
}
