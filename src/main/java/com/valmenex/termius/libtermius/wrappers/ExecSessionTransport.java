/*
 * Runs one command over a LibTermiusSshClient and turns the client's events into session
 * notifications. The constructor queues the single ExecCommand and listens for its result. Each
 * result triggers a metadata request, and when that callback fires, notifyOnMetaData tells the
 * registered MetaDataListener. Connect, disconnect and failure events from the client go to the
 * same listener, so nothing is delivered until setOnExecSessionTransportStateChangedListerner has
 * been called. connect and disconnect map to the client's connect and close.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.connection.ConnectionListener;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import app.terminal.listener.MetaDataListener;
import app.terminal.model.OsType;
import app.terminal.session2.LogCollector;
import app.terminal.session2.Session;
import app.terminal.session.SessionType;

import java.util.ArrayList;
import java.util.List;

public class ExecSessionTransport extends Session {

    /**
     * Created by a field initializer before the constructor body runs, so it is non-null when it
     * is handed to the client at the end of the constructor.
     */
    private ConnectionListener mOnClientStateChanged = new ConnectionListener() {


        @Override
        public void onConnected() {
            notifyOnConnected();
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

    private MetaDataListener mOnExecSessionTransportStateChanged;
    private LibTermiusSshClient mExecClient;

    public ExecSessionTransport(SshOptions sshOptions, ExecCommand execCommand) {
        super(SessionType.Exec);

        mExecClient = new LibTermiusSshClient(sshOptions);
        // The listener always returns true; what the client does with that value is decided inside
        // LibTermiusSshClient.
        mExecClient.setOnExecCommandResultListener(execCommandResult -> {
            obtainMetaData();
            return true;
        });

        // The queue holds exactly this one command.
        List<ExecCommand> execCommands = new ArrayList<>();

        execCommands.add(execCommand);

        mExecClient.setExecCommandsQueue(execCommands);
        mExecClient.setOnClientStateChangedListener(mOnClientStateChanged);
    }

    private void obtainMetaData() {
        timber.log.Timber.d("obtainMetaData() called", new Object[0]);
        // Listeners receive onMetaData only when the client invokes this callback.
        mExecClient.requestMetaData(() -> notifyOnMetaData());
    }


    @Override
    public void connect() throws Exception {
        mExecClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        mExecClient.close();
    }

    public List<String> getHistoryCommands() {
        return mExecClient.getHistoryCommands();
    }

    public OsType getOSType() {
        return mExecClient.getOSType();
    }

    @Override
    protected void notifyOnConnected() {
        // Events that arrive before a listener is set are dropped, not queued.
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onConnected();
        }
    }

    @Override
    protected void notifyOnDisconnected() {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onDisconnected();
        }
    }

    @Override
    protected void notifyOnFail(Exception e) {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onFail(e);
        }
    }

    public void setOnExecSessionTransportStateChangedListerner(MetaDataListener listener) {
        mOnExecSessionTransportStateChanged = listener;
    }


    /**
     * Not an override like the other notify methods; only obtainMetaData calls it.
     */
    protected void notifyOnMetaData() {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onMetaData();
        }
    }

    @Override
    public boolean isConnected() {
        return mExecClient.isConnected();
    }

    @Override
    public LogCollector getLogger() {
        return mExecClient.getLogger();
    }
}
