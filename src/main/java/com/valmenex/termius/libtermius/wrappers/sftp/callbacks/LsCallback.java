package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

import app.sftp.files.FileModel;

import java.util.List;

/**
 * Result of listing one folder while a selection is expanded.
 */
public interface LsCallback {
    void lsFinishedSuccess(List<FileModel> entries);

    /**
     * Carries no cause: the caller learns only that this folder's listing failed.
     */
    void lsFinishedError();
}
