/*
 * Carries a command for the SSH client and relays its completion or error to an OnExecDataChanged
 * listener. setExecDataChanged must be called before either callback, since the listener is used
 * without a null check.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.OnExecDataChanged;

import java.io.UnsupportedEncodingException;

public class ExecOptions implements SshClient.IExecOptions {

    private String mCommand;

    private OnExecDataChanged mExecDataChanged;

    public ExecOptions(String command) {
        this.mCommand = command;
    }

    @Override
    public String getCommand() {
        return mCommand;
    }

    /**
     * The bytes are decoded as UTF-8 and passed on as a char array. If decoding throws
     * UnsupportedEncodingException, an empty message is sent together with the exit status.
     */
    @Override
    public void onComplete(int exitStatus, byte[] data) {
        String message = "";
        try {
            message = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mExecDataChanged.onExecData(exitStatus, message.toCharArray());
    }

    @Override
    public void onError(int errorType, int errorCode, String errorMessage) {
        mExecDataChanged.onError(errorType, errorCode, errorMessage);
    }

    public void setExecDataChanged(OnExecDataChanged listener) {
        mExecDataChanged = listener;
    }
}
