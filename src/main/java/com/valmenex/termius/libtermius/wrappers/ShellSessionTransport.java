/*
 * Adapts an SSH client object to the terminal-session interface. The constructor builds the client
 * and gives it shell options whose callback re-enters the connection listener. It also queues exec
 * commands chosen by two flags and registers the listener for client state. Connecting either runs
 * the queued commands and reports connected, or first requests metadata, depending on whether a
 * remote terminal exists yet. The remaining overrides delegate to the client.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.connection.ConnectionListener;
import com.valmenex.terminal.utils.logging.ExceptionReporter;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.arch.CliDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.FetchHistoryExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.OsDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import app.terminal.session2.LogCollector;
import app.terminal.session2.TerminalSession;
import app.terminal.model.OsType;
import app.terminal.model.TerminalType;
import app.terminal.model.TransportType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShellSessionTransport extends TerminalSession {

    private LibTermiusSshClient mShellClient;
    /**
     * onConnected can be reached both from the client's state listener and from the callback
     * passed into ShellOptions. The remote-terminal check decides the stage: with no terminal yet,
     * metadata is requested; once one exists, the exec queue runs and connection is reported.
     */
    private ConnectionListener mClientStateChanged = new ConnectionListener() {
        @Override
        public void onConnected() {
            ShellOptions options = mShellClient.getShellOptions();
            if (options != null && options.getRemoteTerminal() != null) {
                mShellClient.runExecCommands();
                notifyOnConnected();
            } else {
                mShellClient.requestMetaData(() -> {
                    notifyOnMetadata();
                });
            }
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnected();
        }

        @Override
        public void onFailed(Exception e) {
            notifyOnFail(e);
        }
    };

    public ShellSessionTransport(SshOptions options,
                                 SshClient.IAgentOptions agentOptions,
                                 PtyOptions ptyOptions,
                                 boolean canGetOsType,
                                 boolean canParseHistory) {
        super(TransportType.SSH);

        //initialize libTermius sshClient
        mShellClient = new LibTermiusSshClient(options);
        mShellClient.setShellOptions(new ShellOptions(ptyOptions, agentOptions, () -> mClientStateChanged.onConnected()));
        List<ExecCommand> commands = new ArrayList<>();
        // Commands are queued in a fixed order: OS detection first, then CLI detection ahead of
        // the history fetch. History parsing adds two commands, so both flags give three.
        if (canGetOsType) commands.add(new OsDetectExecCommand());
        if (canParseHistory) {
            commands.add(new CliDetectExecCommand());
            commands.add(new FetchHistoryExecCommand());
        }
        mShellClient.setExecCommandsQueue(commands);
        mShellClient.setOnClientStateChangedListener(mClientStateChanged);

    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType terminal) {

    }

    @Override
    protected boolean resizeImpl(int rows, int cols, int width, int height) {
        try {
            // The terminal session gives rows before cols, the client takes cols first. Width and
            // height are ignored.
            mShellClient.resizeTerminal(cols, rows);
        } catch (Exception e) {
            // A failed resize is reported and returns false instead of propagating the exception.
            ExceptionReporter.getDefaultInstance().getReporter().reportException(e);
            return false;
        }
        return true;
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        mShellClient.getShellOptions().setOutputStream(outputStream);
    }


    @Override
    public boolean isConnected() {
        // The session counts as connected only once the remote terminal exists, so it reads false
        // during the metadata stage even while the client is connected.
        return mShellClient.isConnected() && mShellClient.getShellOptions() != null &&
                mShellClient.getShellOptions().getRemoteTerminal() != null;
    }

    @Override
    public void connect() throws Exception {
        mShellClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        timber.log.Timber.d("--- LibTermius Session Transport disconnect", new Object[0]);
        mShellClient.close();
    }

    @Override
    protected void notifyOnConnected() {
        super.notifyOnConnected();
    }

    @Override
    public void write(byte[] data) {
        mShellClient.write(data);
    }

    @Override
    public List<String> getHistoryCommands() {
        return mShellClient.getHistoryCommands();
    }

    @Override
    public OsType getOSType() {
        return mShellClient.getOSType();
    }

    @Override
    public LogCollector getLogger() {
        return mShellClient.getLogger();
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        mShellClient.setEnvVariables(envVariables);
    }
    public interface IOnShellConnected {
        void onShellConnected();
    }

}
