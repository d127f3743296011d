/*
 * Transfer control contract: stop or pause, progress reports, and checking and setting a resume
 * offset.
 */
package com.server.auditor.ssh.client.transfer;

public interface SftpTransferController2 {

    public void stop();

    public void onTransferProgress(int type, String from, String to, long size);

    public boolean canResume(long offset);

    public void setOffset(long offset);

    public void pause();

}
