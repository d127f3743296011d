/*
 * Creates local PTY terminal sessions running a configured shell. It attaches a listener that,
 * once the PTY stream is ready, may type an initial command into it. Whether that command is
 * written depends on isCustomShell, which compares the shell path with the string-resource hint
 * path and the installed bash binary path.
 */
package com.server.auditor.ssh.client.session.local;

import android.content.Context;
import android.os.Environment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.session.creation.SessionCreator;
import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;

import app.session.pty.PtySession;
import app.terminal.model.TransportType;
import app.terminal.session2.TerminalSession;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LocalSessionCreator implements SessionCreator<TerminalSession> {
    private String shellPath;

    public LocalSessionCreator(String shellPath) {
        this.shellPath = shellPath;
    }

    private boolean isCustomShell(String shellPath) {
        // With no path there is nothing to compare, so the shell counts as non-custom and the
        // initial command will be sent.
        if (shellPath == null) {
            return false;
        }

        Context context = TermiusApplication.getTermiusAppContext();

        String shellPathHint = context.getString(R.string.path_local_sh_hint);
        String bashPath = BinaryInstaller.getBinaryPath(context, "bash_bin");

        // The result is true only when the path matches neither the hint string nor the bash
        // binary path. For example, the installed bash path gives false, so the cd/clear command
        // runs.
        return !(shellPath.equals(shellPathHint) || shellPath.equals(bashPath));
    }

    @Override
    public TerminalSession create() {
        // This list is passed to PtySession still empty.
        List<String> envVars = new ArrayList<>();

        boolean isCustomShell = isCustomShell(shellPath);

        // Custom shells skip the initial command, which is only written into shells whose path
        // matches the hint or the installed bash.
        PtySession.StreamReadyListener streamReadyListener = new InitialCommandWriter();
        ((InitialCommandWriter) streamReadyListener).setSkipCdCommand(isCustomShell);

        return new PtySession(TransportType.Local,
                shellPath, new String[]{""},
                envVars,
                streamReadyListener);
    }

    /**
     * Writes the start-up command once the PTY output stream exists, unless skipping was set
     * before the session started.
     */
    private static class InitialCommandWriter implements PtySession.StreamReadyListener {
        private boolean skipCdCommand = false;

        private void setSkipCdCommand(boolean skipCdCommand) {
            this.skipCdCommand = skipCdCommand;
        }

        @Override
        public void onStreamReady(FileOutputStream fileOutputStream) {
            if (!skipCdCommand) {
                // change to the external storage directory and clear the screen
                String initialCommand = String.format("cd %s\n clear\n", Environment.getExternalStorageDirectory().getAbsolutePath());
                try {
                    fileOutputStream.write(initialCommand.getBytes());
                    // Flushing pushes the command to the shell right away. A write failure is
                    // swallowed, so the session still opens, just without the directory change.
                    fileOutputStream.flush();
                } catch (IOException ignored) {

                }
            }
        }
    }
}
