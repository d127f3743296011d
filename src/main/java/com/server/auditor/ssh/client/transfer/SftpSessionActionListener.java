/*
 * Declares no methods; BaseSftpManager stores one through setSftpActionListener.
 */
package com.server.auditor.ssh.client.transfer;

public interface SftpSessionActionListener {
}
