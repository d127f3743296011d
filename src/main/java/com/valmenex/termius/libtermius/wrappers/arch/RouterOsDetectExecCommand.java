/*
 * Probes the device platform with a console command that prints [/system resource get platform].
 * The type parsed from that output by OsReleaseParser.detectKeyType is stored on the attached
 * client.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.utils.OsReleaseParser;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;

public class RouterOsDetectExecCommand extends ExecCommand {

    @Override
    public String getCommand() {
        return ROUTER_OS_DETECT_SCRIPT;
    }

    @Override
    public void onError(int errorType, int errorCode, String errorMessage) {

    }

    /**
     * Always returns true and stores whatever type is parsed, Unknown included. This command
     * offers no alternative of its own.
     */
    @Override
    public boolean onResponse(int responseCode, String message) {
        if (mLibTermiusSshClient != null) {
            mLibTermiusSshClient.setOSType(OsReleaseParser.detectKeyType(message));
        }
        return true;
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    private static final String ROUTER_OS_DETECT_SCRIPT = ":put [/system resource get platform]";

    public RouterOsDetectExecCommand(boolean closeAfterExecute) {
        super(closeAfterExecute);
    }

    public RouterOsDetectExecCommand() {
        super();
    }
}
