/*
 * Java handle for a native SSH client. Construction initialises the native object. connect then
 * takes ISshOptions, which supplies host, credentials, proxy, keepalive and known-hosts data and
 * receives connect, known-hosts, authentication, keyboard-interactive, error and disconnect
 * callbacks. Each later operation takes its own options interface, which supplies inputs and
 * receives results: exec, interactiveExec and shell for commands and terminals, portForwarding for
 * tunnels, and sftp for file transfer.
 */
package com.valmenex.termius.libtermius;

import com.valmenex.termius.libtermius.sftp.Sftp;

import java.util.Map;

public class SshClient {
    /**
     * Type codes for portForwarding's first argument.
     */
    public static final int PORT_FORWARDING_LOCAL = 0;
    public static final int PORT_FORWARDING_REMOTE = 1;
    public static final int PORT_FORWARDING_DYNAMIC = 2;

    public interface ISshOptions {
        String getHost();

        int getPort();

        String getUsername();

        String getPublicKey();

        String getPrivateKey();

        String getPassphrase();

        String getPassword();

        Map<String, String> getEnvironmentVariables();

        ProxyOptions getProxyOptions();

        int getAddressType();

        int getKeepaliveInterval();

        int getKeepaliveWantReply();

        String[] getKnownhosts();

        void onConnect();

        void onKnownhostsRequest(KnownhostsRequest request);

        void onAuthInfo(int type, int state);

        void onKeyboardInteractive(KeyboardInteractiveRequest request);

        void onError(int type, int code, String message);

        void onDisconnect();
    }

    public interface IExecOptions {
        String getCommand();

        /**
         * Receives the exit code together with the exit signal as raw bytes.
         */
        void onComplete(int exitCode, byte[] exitSignal);

        void onError(int type, int code, String message);
    }

    /**
     * Shared by interactive exec and shell, which both return it from getAgentOptions.
     */
    public interface IAgentOptions {
        boolean isEnabled();

        SshAgentStorage getStorage();

        void onComplete(boolean status);

        void onPrompt(SshAgentPromptRequest request);
    }

    /**
     * Unlike IExecOptions, it supplies a pty and streams output through onData. onReady hands over
     * a RemoteTerminal for sending input and size changes.
     */
    public interface IInteractiveExecOptions {
        String getCommand();

        PtyOptions getPtyOptions();

        IAgentOptions getAgentOptions();

        void onReady(RemoteTerminal remoteTerminal);

        void onData(byte[] data);

        void onDisconnect();
    }

    public interface IShellOptions {
        IAgentOptions getAgentOptions();

        PtyOptions getPtyOptions();

        void onReady(RemoteTerminal remoteTerminal);

        void onData(byte[] data);

        void onDisconnect();
    }

    /**
     * Supplies a host and port, and separately a bind address and host port.
     */
    public interface IPortForwardingOptions {
        String getHost();

        int getPort();

        String getBindAddress();

        int getHostPort();

        void onReady(PortForwarding portForwarding);

        void onDisconnect();
    }

    public interface ISftpOptions {
        /**
         * Receives an error code alongside the Sftp handle.
         */
        void onReady(int errorCode, Sftp sftp);
    }

    private long mObj;

    public SshClient() {
        init();
    }

    private native void init();

    public native void close();

    public native void connect(ISshOptions options);

    public native void dispose();

    public native void exec(IExecOptions options);

    public native void interactiveExec(IInteractiveExecOptions options);

    public native void portForwarding(int type, IPortForwardingOptions options);

    public native void sftp(ISftpOptions options);

    public native void shell(IShellOptions options);
}
