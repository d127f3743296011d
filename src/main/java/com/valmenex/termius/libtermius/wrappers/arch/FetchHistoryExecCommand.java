/*
 * Reads the remote shell history file and passes its lines to the client. getCommand picks the
 * file from the shell type already stored on the client, so a detection such as
 * CliDetectExecCommand should have set it first. onResponse splits the output with
 * OsReleaseParser.parseLinesReversed and sends the list to updateHistoryCommands.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.transport.ssh.session.shell.ShellType;
import com.valmenex.terminal.utils.OsReleaseParser;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;

import java.util.ArrayList;

public class FetchHistoryExecCommand extends ExecCommand {

    private static final String BASH_HISTORY_SCRIPT = "cat .bash_history;\n" +
            "sleep .3;\n";
    private static final String ZSH_HISTORY_SCRIPT = "cat .zsh_history;\n" +
            "sleep .3;\n";

    /**
     * Returns null when no client is attached. Any shell type other than bash, including an unset
     * one, selects the zsh script.
     */
    @Override
    public String getCommand() {
        if (mLibTermiusSshClient != null) {
            return mLibTermiusSshClient.getCliType() == ShellType.bash ?
                    BASH_HISTORY_SCRIPT : ZSH_HISTORY_SCRIPT;
        } else {
            return null;
        }
    }

    @Override
    public void onError(int errorType, int errorCode, String errorMessage) {

    }

    /**
     * Always returns false, whatever responseCode is. The parsed lines are copied into a new
     * ArrayList before being handed over.
     */
    @Override
    public boolean onResponse(int responseCode, String message) {
        if (mLibTermiusSshClient != null) {
            ArrayList<String> commands = new ArrayList<>(OsReleaseParser.parseLinesReversed(message));
            mLibTermiusSshClient.updateHistoryCommands(commands);
        }
        return false;
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    public FetchHistoryExecCommand(boolean closeAfterExecute) {
        super(closeAfterExecute);
    }

    public FetchHistoryExecCommand() {
        super();
    }
}
