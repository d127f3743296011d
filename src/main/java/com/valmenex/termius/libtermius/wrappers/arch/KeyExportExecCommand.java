/*
 * Runs a caller-supplied key export script and keeps its outcome for later reading. The
 * constructor fills placeholders in the script, the execution callbacks store the response or
 * error fields, and the getters read those fields back afterwards.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

public class KeyExportExecCommand extends ExecCommand {

    @Override
    public String getCommand() {
        return mCommand;
    }

    @Override
    public void onError(int errorType, int errorCode, String errorMessage) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    /**
     * Success means a zero response code; the code and message are stored whatever their value.
     */
    @Override
    public boolean onResponse(int responseCode, String message) {
        this.responseCode = responseCode;
        mResponseMessage = message;
        return responseCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorType() {
        return errorType;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    @Override
    public boolean closeAfterExecute() {
        super.closeAfterExecute();
        // Always closes after execution, whatever the constructor flag
        return true;
    }

    private String mCommand;
    private String mErrorMessage = null;
    private int errorType = 0;
    private int errorCode = 0;
    /**
     * Starts at 1, so getResponseCode reports a nonzero code until onResponse runs.
     */
    private int responseCode = 1;

    private String mResponseMessage = null;

    /**
     * String.replace swaps every literal "$1", "$2" and "$3" in turn: "exp $1 $2" with keyPath
     * "/k" and fingerprint "ab" gives "exp /k ab". Because the steps run in order, a "$2" or "$3"
     * inside keyPath is replaced as well.
     */
    public KeyExportExecCommand(String keyExportScript, String keyPath,
                                String fingerprint, String password, boolean closeAfterExecute) {
        super(closeAfterExecute);
        mCommand = keyExportScript.replace("$1", keyPath)
                .replace("$2", fingerprint).replace("$3", password);
    }

    /**
     * Leaves the command null.
     */
    public KeyExportExecCommand() {
        super();
    }
}
