package com.valmenex.termius.libtermius.wrappers;

/**
 * Receives the end of an exec command: its exit status with its whole output, or an error (type
 * is an Error value).
 */
public interface OnExecDataChanged {
    /**
     * exitStatus is the command's own status; data holds its complete output.
     */
    void onExecData(int exitStatus, char[] data);

    void onError(int errorType, int errorCode, String errorMessage);
}
