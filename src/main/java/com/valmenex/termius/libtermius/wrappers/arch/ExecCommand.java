/*
 * Base for one remote command run over an SSH client. Subclasses supply the command text, handle
 * the response or error, and may offer a fallback command. The close flag is fixed at
 * construction, while the client is injected later through setLibTermiusSshClient and stays null
 * until then.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;

public abstract class ExecCommand {

    public abstract String getCommand();

    public abstract void onError(int errorType, int errorCode, String errorMessage);

    public abstract boolean onResponse(int responseCode, String message);

    public abstract ExecCommand getAlternativeExecCommand();

    public boolean closeAfterExecute() {
        return mCloseAfterExecute;
    }

    public void setLibTermiusSshClient(LibTermiusSshClient libTermiusSshClient) {
        mLibTermiusSshClient = libTermiusSshClient;
    }

    private boolean mCloseAfterExecute = false;
    protected LibTermiusSshClient mLibTermiusSshClient = null;

    /**
     * Both constructors are package-private, so only classes in this package can extend it; this
     * one sets the close flag to false.
     */
    ExecCommand() {
        this(false);
    }

    ExecCommand(boolean closeAfterExecute) {
        this.mCloseAfterExecute = closeAfterExecute;
    }
}
