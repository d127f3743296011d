package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

import app.sftp.files.FileModel;

import java.util.List;

/**
 * Receives every entry found under a selection, so their sizes can be summed.
 */
public interface CalculateSizeCallback {
    /**
     * Sizes are summed over this one list, so an entry listed twice is counted twice.
     */
    void onLsResult(List<FileModel> foundEntries);
}
