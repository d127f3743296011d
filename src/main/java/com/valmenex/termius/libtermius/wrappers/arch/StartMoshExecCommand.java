/*
 * Runs a command given by the caller and relays its outcome to the listeners passed in. Nothing is
 * parsed here: errors go to the ErrorListener, and the output text goes to the ResultListener,
 * whose boolean answer becomes this command's result. Either listener may be null.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.transport.ssh.callbacks.ErrorListener;
import com.valmenex.terminal.transport.ssh.callbacks.ResultListener;

public class StartMoshExecCommand extends ExecCommand {

    private String mCommand;

    private ResultListener mMoshCommandResultListener;
    private ErrorListener mMoshCommandErrorListener;

    public StartMoshExecCommand(String command,
                                boolean closeAfterExecute,
                                ResultListener resultListener,
                                ErrorListener errorListener) {
        super(closeAfterExecute);
        mCommand = command;
        mMoshCommandResultListener = resultListener;
        mMoshCommandErrorListener = errorListener;
    }

    @Override
    public String getCommand() {
        return mCommand;
    }

    @Override
    public void onError(int errorType, int errorCode, String errorMessage) {
        if (mMoshCommandErrorListener != null) {
            mMoshCommandErrorListener.onError(errorType, errorCode, errorMessage);
        }
    }

    /**
     * The response code is not passed on; without a result listener the answer is false.
     */
    @Override
    public boolean onResponse(int responseCode, String message) {
        if (mMoshCommandResultListener != null) {
            return mMoshCommandResultListener.onResult(message);
        } else {
            return false;
        }
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }
}
