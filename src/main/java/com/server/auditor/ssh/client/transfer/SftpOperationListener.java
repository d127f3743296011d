/*
 * Callbacks from a file listing: a directory opened with its sort mode, an item or path acted on,
 * and a name or target chosen.
 */
package com.server.auditor.ssh.client.transfer;

import app.sftp.files.FileModel;
import app.terminal.model.SortMode;

public interface SftpOperationListener {

    void onDirectoryOpened(SortMode mode);

    void onItemAction(FileModel model);

    void onPathAction(String path);

    void onNameChosen(String name);

    void onTargetChosen(String path);
}
