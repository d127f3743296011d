/*
 * Callback with two outcomes: SFTP became ready, or it failed.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

public interface OnSftpStateChanged {
    void onReady();
    void onFailed();
}
