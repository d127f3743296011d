/*
 * Links an interactive remote shell to local streams. Output from the server arrives in onData and
 * is written to the OutputStream given through setOutputStream. Input and window sizes go the
 * other way, through the RemoteTerminal received in onReady. Until onReady, write and
 * resizeTerminal do nothing. setOutputStream must be called before data or a disconnect arrive,
 * because the stream is used without a null check.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.RemoteTerminal;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.ShellSessionTransport;

import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

public class ShellOptions implements SshClient.IShellOptions {

    private PtyOptions mPtyOptions;

    private SshClient.IAgentOptions mAgentOptions;

    private RemoteTerminal mRemoteTerminal;

    private OutputStream mOutputStream = null;

    private ShellSessionTransport.IOnShellConnected mOnShellConnectedListener;

    public ShellOptions(PtyOptions ptyOptions, SshClient.IAgentOptions agentOptions, ShellSessionTransport.IOnShellConnected onShellConnectedListener) {
        this.mPtyOptions = ptyOptions;
        this.mAgentOptions = agentOptions;
        this.mOnShellConnectedListener = onShellConnectedListener;
    }

    @Override
    public SshClient.IAgentOptions getAgentOptions() {
        return mAgentOptions;
    }

    @Override
    public PtyOptions getPtyOptions() {
        return mPtyOptions;
    }

    /**
     * Each chunk is flushed at once, so the reader sees output without waiting for a buffer to
     * fill. A write failure is only printed, and that chunk is dropped.
     */
    @Override
    public void onData(byte[] bytes) {
        try {
            mOutputStream.write(bytes);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the output stream on disconnect; the RemoteTerminal reference is kept.
     */
    @Override
    public void onDisconnect() {
        Timber.d("--- shell disconnect");
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The terminal is stored before the listener runs, so the listener can already write or
     * resize.
     */
    @Override
    public void onReady(RemoteTerminal remoteTerminal) {
        mRemoteTerminal = remoteTerminal;
        if (mOnShellConnectedListener != null) {
            mOnShellConnectedListener.onShellConnected();
        }
    }

    public void setOutputStream(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    public void resizeTerminal(int columns, int rows) {
        if (mRemoteTerminal != null) {
            mRemoteTerminal.sendSize(columns, rows);
        }
    }

    public RemoteTerminal getRemoteTerminal() {
        return mRemoteTerminal;
    }

    public void write(byte[] bytes) {
        if (mRemoteTerminal != null) {
            mRemoteTerminal.sendData(bytes);
        }
    }
}
