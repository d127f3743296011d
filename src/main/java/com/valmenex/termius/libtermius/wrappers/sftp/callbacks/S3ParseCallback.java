package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;

import app.sftp.files.FileModel;
import app.terminal.model.SortMode;

import java.util.List;

/**
 * Told when a bucket's object list has been parsed into the folder tree, so the requested path
 * can be listed from it.
 */
public interface S3ParseCallback {
    /**
     * The listener comes back with the parsed entries, so the path can be listed and reported
     * after parsing without the caller keeping it.
     */
    void parseS3Finished(SortMode sortType, List<FileModel> fileSystemEntries, String path,
                         OnLibTermiusSftpSessionActionListener sftpActionsListener);
}
