package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.utils.OsReleaseParser;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;

import app.terminal.model.OsType;

public class OsDetectExecCommand extends ExecCommand {

    private static final String OS_DETECT_SCRIPT =
            "sh -c 'HISTFILE=;SA_OS_TYPE=\"Linux\"\n" +
            "REAL_OS_NAME=`uname`\n" +
            "if [ \"$REAL_OS_NAME\" != \"$SA_OS_TYPE\" ] ;\n" +
            "then\n" +
            "\techo `uname` \n" +
            "else\n" +
            "DISTRIB_ID=\\\"`cat /etc/*release`\\\"\n" +
            "\techo $REAL_OS_NAME;\n" +
            "\techo $DISTRIB_ID;\n" +
            "fi;\n" +
            "exit;'\n";

    private static final String RESPONSE_BAD_COMMAND = "bad command";

    @Override
    public String getCommand() {
        return OS_DETECT_SCRIPT;
    }

    @Override
    public void onError(int errorType, int errorCode, String errorMessage) {

    }

    /**
     * Returns false for a nonzero responseCode or an Unknown type and leaves the client untouched;
     * otherwise it returns true, even when no client is attached.
     */
    @Override
    public boolean onResponse(int responseCode, String message) {
        if (responseCode != 0) {
            return false;
        }
        OsType osType = OsReleaseParser.detectKeyType(message);
        if (osType == OsType.Unknown) {
            return false;
        } else {
            if (mLibTermiusSshClient != null) {
                mLibTermiusSshClient.setOSType(osType);
            }
            return true;
        }
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        // A new command is made on each call, copying the close flag and whichever client is
        // attached at that moment, which may be null.
        final ExecCommand command = new RouterOsDetectExecCommand(closeAfterExecute());
        command.setLibTermiusSshClient(mLibTermiusSshClient);
        return command;
    }

    public OsDetectExecCommand(boolean closeAfterExecute) {
        super(closeAfterExecute);
    }

    public OsDetectExecCommand() {
        super();
    }
}
