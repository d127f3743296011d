/*
 * Callbacks through which a file system transport reports finished operations to the caller. There
 * is one method for each kind of request: listing, change directory, home and current path, mkdir,
 * rename, remove file or folder, get, put, size, chmod, file list preparation and finished
 * transfer. onError carries an integer code. Some completion callbacks carry a
 * View.OnClickListener for a UI action.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import android.view.View;

import app.sftp.files.FileModel;

import java.util.List;

public interface OnLibTermiusSftpSessionActionListener {
    void onLsRequestFinished(List<FileModel> fileModels, String currentPath);

    void onCdRequestFinished(boolean isSuccess);

    void onGetHomePathRequestFinished(String currentPath);

    void onGetPathRequestFinished(String currentPath);

    void onMkDirRequestFinished(String folderName);

    void onRenameRequestFinished(String newFileOrFolderName);

    void onRmRequestFinished(String fileName, String fullPath);

    void onRmDirRequestFinished(String folderName, String currentPath, View.OnClickListener actionClick);

    void onGetRequestFinished(String fileName, String fullPath, View.OnClickListener actionClick);

    void onPutRequestFinished(String fileName, String fullPath, View.OnClickListener actionClick);

    void onRequestSizeExecuted(boolean b, String allSizeString, long allSize);

    void onChangeModeRequestFinished(String message);

    void onFilesListPrepared(boolean filePaths, boolean isFilePaths, String downloadTargetPath, List<FileModel> fileModels);

    void onError(int errorCode);

    void onFileTransferred(int id, boolean forCopy);

}
