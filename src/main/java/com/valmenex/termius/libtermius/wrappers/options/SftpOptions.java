/*
 * Receives the SFTP-ready callback from the SSH client and forwards it to a LibTermiusSshClient.
 * It also turns SFTP status codes into short messages. setSftpClient has to be called before
 * onReady, because the client is used without a null check.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.sftp.Sftp;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;

public class SftpOptions implements SshClient.ISftpOptions{

    private LibTermiusSshClient mSftpClient;

    @Override
    public void onReady(int errorCode, Sftp handle) {
        mSftpClient.onSftpReady(errorCode, handle);
    }

    public void setSftpClient(LibTermiusSshClient sftpClient) {
        mSftpClient = sftpClient;
    }


    /**
     * Maps codes 0 to 21 to fixed texts; for example, 3 gives "Permission denied" and 18 gives
     * "Directory is not empty". Any other code, such as 22 or -1, falls through the switch to
     * "Unknown error". Code 0 is the only success text, "Ok".
     */
    public static String getErrorByCode(int e) {
        switch (e) {
            case 0:
                return "Ok";
            case 1:
                return "End of file";
            case 2:
                return "No such file";
            case 3:
                return "Permission denied";
            case 4:
                return "Failure";
            case 5:
                return "Bad message";
            case 6:
                return "No connection";
            case 7:
                return "Connection lost";
            case 8:
                return "Operation unsupported";
            case 9:
                return "Invalid handle";
            case 10:
                return "No such path";
            case 11:
                return "File already exist";
            case 12:
                return "Write protect";
            case 13:
                return "No media";
            case 14:
                return "No space on file system";
            case 15:
                return "Quota exceeded";
            case 16:
                return "Unknown principal";
            case 17:
                return "Lock conflict";
            case 18:
                return "Directory is not empty";
            case 19:
                return "Not a directory";
            case 20:
                return "Invalid filename";
            case 21:
                return "Link loop";
        }

        return "Unknown error";
    }
}
