/*
 * Callback that receives the computed size of selected files.
 */
package com.server.auditor.ssh.client.transfer;

public interface SftpCalcSizeListener {
    public void onSizeCalculated(long sizeSelected);
}
