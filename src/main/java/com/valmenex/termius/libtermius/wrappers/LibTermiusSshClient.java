/*
 * Wraps one native SSH connection and the channels opened on it. The constructor puts a state
 * listener into the options; connect makes a fresh SshClient with them, and when that client
 * reports connected the listener opens the shell, port forwarding and SFTP channels that were set
 * beforehand, while a disconnect or failure releases the client and the Sftp. Queued exec commands
 * run one at a time, and callers that wait through requestMetaData run once the queue is used up.
 * SFTP requests go to the Sftp handed over by onSftpReady and fail with ERROR_NO_CONNECTION before
 * that or after release. This object's monitor guards the client and the Sftp, and a separate
 * monitor on mExecCommands guards the queue state.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.callbacks.ResultListener;
import com.valmenex.terminal.transport.ssh.connection.ConnectionListener;
import com.valmenex.terminal.transport.ssh.session.shell.ShellType;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IGeneralCallback;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IReadLinkCallback;
import com.valmenex.termius.libtermius.sftp.IStatCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.sftp.Sftp;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.ExecOptions;
import com.valmenex.termius.libtermius.wrappers.options.PortForwardingOptions;
import com.valmenex.termius.libtermius.wrappers.options.SftpOptions;
import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.OnSftpStateChanged;

import app.terminal.model.OsType;
import app.terminal.session2.LogCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One SSH connection of the native client and the channels opened on it once it is up: a shell,
 * a port forwarding or an SFTP channel, whichever options were set, and the queued exec commands
 * that detect the OS, the shell and its history, or run a single command.
 */
public class LibTermiusSshClient {
    /**
     * Octal mode for makeSftpDirectory: read, write and execute for the owner, read and execute
     * for group and others.
     */
    private static final int NEW_DIRECTORY_PERMISSIONS = 0755;

    private final SshOptions mSshOptions;
    private SshClient mSshClient;
    /**
     * Volatile because isConnected reads it without a lock; onConnected sets it true and release
     * sets it false.
     */
    private volatile boolean mIsConnected;
    /**
     * connect sets it false and the first release sets it true, so the disconnect or failure is
     * reported once per connect even when both close and the listener reach release.
     */
    private boolean mIsClosed;

    /**
     * openChannels reads these options only when the connection comes up, so they must be set
     * before connect.
     */
    private ShellOptions mShellOptions;
    private PortForwardingOptions mPortForwardingOptions;
    private SftpOptions mSftpOptions;
    private Sftp mSftp;
    private OnSftpStateChanged mOnSftpStateChanged;
    private ConnectionListener mOnClientStateChanged;
    private ResultListener mOnExecCommandResultListener;

    /**
     * Guarded by its own monitor, not this object's: the queue, mExecCommandsDone and
     * mMetaDataCallbacks always change together under synchronized (mExecCommands).
     */
    private final List<ExecCommand> mExecCommands = new ArrayList<>();
    /**
     * Starts false, so requestMetaData waits until a queue has been set and run through; it
     * becomes true when an empty queue is set or when finishExecCommands runs.
     */
    private boolean mExecCommandsDone;
    private final List<Runnable> mMetaDataCallbacks = new ArrayList<>();

    private List<String> mHistoryCommands = new ArrayList<>();
    private OsType mOsType = OsType.Unknown;
    private ShellType mCliType = ShellType.unknown;
    private Map<String, String> mEnvVariables;

    /**
     * The outer listener hears of a disconnect or failure only after release has dropped the
     * client and the Sftp, and only if release says it was the first release.
     */
    private final ConnectionListener mSshStateListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            mIsConnected = true;
            // The transport hears of the connection before any channel opens, so it already
            // knows the SSH layer is up when a channel reports ready.
            if (mOnClientStateChanged != null) {
                mOnClientStateChanged.onConnected();
            }
            openChannels();
        }

        @Override
        public void onDisconnected() {
            boolean wasOpen = release();
            if (wasOpen && mOnClientStateChanged != null) {
                mOnClientStateChanged.onDisconnected();
            }
        }

        @Override
        public void onFailed(Exception error) {
            boolean wasOpen = release();
            if (wasOpen && mOnClientStateChanged != null) {
                mOnClientStateChanged.onFailed(error);
            }
        }
    };

    public LibTermiusSshClient(SshOptions sshOptions) {
        mSshOptions = sshOptions;
        // Every client built from these options reports its state to mSshStateListener rather than
        // to the outer listener directly.
        mSshOptions.setClientListener(mSshStateListener);
    }

    public synchronized void connect() {
        mSshOptions.getLogger().addMessage("Connecting to " + mSshOptions.getHost() + ":" + mSshOptions.getPort());
        mIsClosed = false;
        mSshClient = new SshClient();
        mSshClient.connect(mSshOptions);
    }

    /**
     * Closes the connection; the client reports the disconnect. A client that is not connected
     * (never connected, or already failed) reports it at once, but only once.
     */
    public void close() {
        SshClient client;
        synchronized (this) {
            // Only the reference is read under the lock; client.close() is called without holding
            // this object's lock.
            client = mSshClient;
        }
        if (client != null) {
            client.close();
        } else if (release() && mOnClientStateChanged != null) {
            mOnClientStateChanged.onDisconnected();
        }
    }

    /**
     * Drops the native client and its channels; returns false when this was done before.
     */
    private synchronized boolean release() {
        mIsConnected = false;
        // Both are disposed and nulled, so later SFTP requests get ERROR_NO_CONNECTION and close
        // finds no client.
        if (mSftp != null) {
            mSftp.dispose();
            mSftp = null;
        }
        if (mSshClient != null) {
            mSshClient.dispose();
            mSshClient = null;
        }
        boolean wasOpen = !mIsClosed;
        mIsClosed = true;
        return wasOpen;
    }

    private synchronized void openChannels() {
        // The client may already have been released between the connection event and this call;
        // then no channel is opened.
        if (mSshClient == null) {
            return;
        }
        if (mShellOptions != null) {
            mSshClient.shell(mShellOptions);
        }
        if (mPortForwardingOptions != null) {
            mSshClient.portForwarding(mPortForwardingOptions.getRuleType(), mPortForwardingOptions);
        }
        if (mSftpOptions != null) {
            mSftpOptions.setSftpClient(this);
            mSshClient.sftp(mSftpOptions);
        }
        // Without a shell the queued commands run now; a shell runs them once it is open.
        if (mShellOptions == null) {
            runExecCommands();
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public LogCollector getLogger() {
        return mSshOptions.getLogger();
    }

    public void setOnClientStateChangedListener(ConnectionListener listener) {
        mOnClientStateChanged = listener;
    }

    public void setShellOptions(ShellOptions shellOptions) {
        mShellOptions = shellOptions;
    }

    public ShellOptions getShellOptions() {
        return mShellOptions;
    }

    public void setPortForwardingOptions(PortForwardingOptions portForwardingOptions) {
        mPortForwardingOptions = portForwardingOptions;
    }

    public PortForwardingOptions getPortForwardingOptions() {
        return mPortForwardingOptions;
    }

    public void setSftpOptions(SftpOptions sftpOptions) {
        mSftpOptions = sftpOptions;
    }

    public void setOnSftpStateChanged(OnSftpStateChanged onSftpStateChanged) {
        mOnSftpStateChanged = onSftpStateChanged;
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        mEnvVariables = envVariables;
    }

    public void write(byte[] data) {
        // Without a shell, writes and resizes are dropped.
        if (mShellOptions != null) {
            mShellOptions.write(data);
        }
    }

    public void resizeTerminal(int columns, int rows) {
        if (mShellOptions != null) {
            mShellOptions.resizeTerminal(columns, rows);
        }
    }

    // ---- exec commands and what they find out

    public void setExecCommandsQueue(List<ExecCommand> commands) {
        synchronized (mExecCommands) {
            mExecCommands.clear();
            mExecCommands.addAll(commands);
            // An empty queue counts as done at once, so a later requestMetaData runs its callback
            // straight away.
            mExecCommandsDone = commands.isEmpty();
        }
        for (ExecCommand command : commands) {
            // Each command is given this client outside the lock.
            command.setLibTermiusSshClient(this);
        }
    }

    public void setOnExecCommandResultListener(ResultListener listener) {
        mOnExecCommandResultListener = listener;
    }

    /**
     * Runs the queued commands one after another on exec channels. A command that does not
     * recognise its answer is replaced by its alternative; a command that closes after executing
     * closes the connection once it has answered.
     */
    public void runExecCommands() {
        ExecCommand next;
        // The head is taken under the lock and run outside it; each answer comes back through
        // onExecCommandDone, which calls this again, so the queue moves one command per answer.
        // Example: with [a, b], a runs, then b after a's answer, then the empty queue finishes.
        synchronized (mExecCommands) {
            if (mExecCommands.isEmpty()) {
                finishExecCommands();
                return;
            }
            next = mExecCommands.remove(0);
        }
        runExecCommand(next);
    }

    private void runExecCommand(final ExecCommand command) {
        SshClient client;
        synchronized (this) {
            client = mSshClient;
        }
        // With no native client the command is not run and the queue is left as it is.
        if (client == null) {
            return;
        }
        ExecOptions execOptions = new ExecOptions(command.getCommand());
        execOptions.setExecDataChanged(new OnExecDataChanged() {
            @Override
            public void onExecData(int exitStatus, char[] data) {
                // The characters are used as they are, with no charset decoding.
                String message = new String(data);
                // onResponse says whether the answer was recognised; the raw text goes to the
                // result listener either way.
                boolean recognised = command.onResponse(exitStatus, message);
                if (mOnExecCommandResultListener != null) {
                    mOnExecCommandResultListener.onResult(message);
                }
                onExecCommandDone(command, recognised);
            }

            @Override
            public void onError(int errorType, int errorCode, String errorMessage) {
                getLogger().addMessage(errorMessage);
                command.onError(errorType, errorCode, errorMessage);
                // An error counts as an unrecognised answer, so the command's alternative, if it
                // has one, runs next.
                onExecCommandDone(command, false);
            }
        });
        client.exec(execOptions);
    }

    private void onExecCommandDone(ExecCommand command, boolean recognised) {
        // A recognised answer never tries the alternative. An unrecognised one runs the
        // alternative in its place, and the queue goes on only after that alternative has itself
        // finished.
        ExecCommand alternative = recognised ? null : command.getAlternativeExecCommand();
        if (alternative != null) {
            runExecCommand(alternative);
            return;
        }
        if (command.closeAfterExecute()) {
            // A closing command drops the rest of the queue and releases the metadata waiters
            // before it closes the connection.
            synchronized (mExecCommands) {
                mExecCommands.clear();
            }
            finishExecCommands();
            close();
            return;
        }
        runExecCommands();
    }

    private void finishExecCommands() {
        List<Runnable> callbacks;
        // Waiters are copied and cleared under the lock but run outside it, so no callback code
        // runs while the lock is held; from here on requestMetaData calls back at once.
        synchronized (mExecCommands) {
            mExecCommandsDone = true;
            callbacks = new ArrayList<>(mMetaDataCallbacks);
            mMetaDataCallbacks.clear();
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    /**
     * Calls back once the queued commands have run and their findings (OS, shell, history) are
     * known; at once if they already have.
     */
    public void requestMetaData(Runnable callback) {
        // The check and the add share the lock with finishExecCommands, so a callback cannot be
        // added after the waiters have been taken.
        synchronized (mExecCommands) {
            if (!mExecCommandsDone) {
                mMetaDataCallbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    public List<String> getHistoryCommands() {
        return mHistoryCommands;
    }

    public void updateHistoryCommands(List<String> commands) {
        mHistoryCommands = commands;
    }

    public OsType getOSType() {
        return mOsType;
    }

    public void setOSType(OsType osType) {
        mOsType = osType;
    }

    public ShellType getCliType() {
        return mCliType;
    }

    public void setCliType(ShellType cliType) {
        mCliType = cliType;
    }

    // ---- SFTP

    public synchronized void onSftpReady(int errorCode, Sftp sftp) {
        // A success code and a non-null Sftp are both needed. Otherwise the error text from
        // SftpOptions is logged, the listener hears of the failure, and mSftp keeps its previous
        // value.
        if (errorCode == Sftp.ERROR_OK && sftp != null) {
            mSftp = sftp;
            if (mOnSftpStateChanged != null) {
                mOnSftpStateChanged.onReady();
            }
        } else {
            getLogger().addMessage("SFTP: " + SftpOptions.getErrorByCode(errorCode));
            if (mOnSftpStateChanged != null) {
                mOnSftpStateChanged.onFailed();
            }
        }
    }

    /**
     * Synchronized so it pairs with onSftpReady and release, which set and clear mSftp under the
     * same lock.
     */
    private synchronized Sftp getSftp() {
        return mSftp;
    }

    public void listPath(String path, IListDirCallback callback) {
        // Each request reads mSftp once and calls it outside the lock; with no Sftp the callback
        // gets ERROR_NO_CONNECTION synchronously on the caller's thread.
        Sftp sftp = getSftp();
        if (sftp == null) {
            callback.onError(Sftp.ERROR_NO_CONNECTION);
        } else {
            sftp.listDir(path, callback);
        }
    }

    public void requestStat(String path, IStatCallback callback) {
        Sftp sftp = getSftp();
        if (sftp == null) {
            callback.onError(Sftp.ERROR_NO_CONNECTION);
        } else {
            sftp.stat(path, callback);
        }
    }

    public void requestRealPath(String path, IReadLinkCallback callback) {
        Sftp sftp = getSftp();
        if (sftp == null) {
            callback.onError(Sftp.ERROR_NO_CONNECTION);
        } else {
            sftp.realPath(path, callback);
        }
    }

    public void changeMode(String path, int mode, IGeneralCallback callback) {
        Sftp sftp = getSftp();
        if (sftp == null) {
            callback.onError(Sftp.ERROR_NO_CONNECTION);
        } else {
            sftp.chmod(path, mode, callback);
        }
    }

    public void makeSftpDirectory(String path, IGeneralCallback callback) {
        Sftp sftp = getSftp();
        if (sftp == null) {
            callback.onError(Sftp.ERROR_NO_CONNECTION);
        } else {
            sftp.makeDir(path, NEW_DIRECTORY_PERMISSIONS, callback);
        }
    }

    public void rename(String oldPath, String newPath, IGeneralCallback callback) {
        Sftp sftp = getSftp();
        if (sftp == null) {
            callback.onError(Sftp.ERROR_NO_CONNECTION);
        } else {
            sftp.rename(oldPath, newPath, callback);
        }
    }

    /**
     * Folders and files go to different SFTP requests, so the caller must say which one the path
     * is.
     */
    public void removeFileOrDirectory(boolean isFolder, String path, IGeneralCallback callback) {
        Sftp sftp = getSftp();
        if (sftp == null) {
            callback.onError(Sftp.ERROR_NO_CONNECTION);
        } else if (isFolder) {
            sftp.removeDir(path, callback);
        } else {
            sftp.removeFile(path, callback);
        }
    }

    public IFileStreamController getSftpFileReader(String path, IReadFileCallback callback) {
        Sftp sftp = getSftp();
        // Unlike the other requests, a missing Sftp gives null instead of an error callback, so
        // the caller must check the result.
        return sftp != null ? sftp.getFileReader(path, callback) : null;
    }

    public IFileStreamController getSftpFileWriter(String path, int openMode, IWriteFileCallback callback) {
        Sftp sftp = getSftp();
        return sftp != null ? sftp.getFileWriter(path, openMode, callback) : null;
    }
}
