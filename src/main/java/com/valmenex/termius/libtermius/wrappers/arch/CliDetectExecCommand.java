/*
 * Asks the remote host for its login shell and records the parsed shell type on the attached
 * client. The script prints $SHELL and exits. onResponse passes that output to
 * OsReleaseParser.detectShell and stores the result through setCliType, so setLibTermiusSshClient
 * has to be called first or nothing is recorded.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.utils.OsReleaseParser;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;

public class CliDetectExecCommand extends ExecCommand {

    private static final String SHELL_TYPE_DETECT_SCRIPT = "HISTFILE=;echo $SHELL;\n" +
            "exit;\n";


    @Override
    public String getCommand() {
        return SHELL_TYPE_DETECT_SCRIPT;
    }

    @Override
    public void onError(int errorType, int errorCode, String errorMessage) {

    }

    /**
     * Ignores responseCode and always returns false; without an attached client the output is
     * dropped.
     */
    @Override
    public boolean onResponse(int responseCode, String message) {
        if (mLibTermiusSshClient != null) {
            mLibTermiusSshClient.setCliType(OsReleaseParser.detectShell(message));
        }
        return false;
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    public CliDetectExecCommand(boolean closeAfterExecute) {
        super(closeAfterExecute);
    }

    public CliDetectExecCommand() {
        super();
    }
}
