package com.valmenex.termius.libtermius.shadows;

import android.text.TextUtils;

import com.valmenex.termius.libtermius.AuthMethodState;
import com.valmenex.termius.libtermius.AuthMethodType;
import com.valmenex.termius.libtermius.Error;
import com.valmenex.termius.libtermius.KeyboardInteractiveRequest;
import com.valmenex.termius.libtermius.KnownhostAlias;
import com.valmenex.termius.libtermius.KnownhostsRequest;
import com.valmenex.termius.libtermius.PortForwarding;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.RemoteTerminal;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.SshPrompt;
import com.valmenex.termius.libtermius.sftp.Sftp;

import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.auth.password.PasswordAuthenticationReporter;
import org.apache.sshd.client.auth.pubkey.PublicKeyAuthenticationReporter;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.channel.PtyCapableChannelSession;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.forward.PortForwardingTracker;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in for the native SSH core (libtermius, not available here) behind SshClient. It hands
 * the work on to Apache MINA SSHD's client: connects (through the host's HTTP or SOCKS proxy if
 * it names one), checks the server key against the options' known hosts through a
 * KnownhostsRequest, authenticates with the key, keyboard-interactive answers and password, opens
 * shells and commands with a pty, exec channels, port forwardings and SFTP, and calls the options
 * back on the event loop as the native client does.
 */
@Implements(value = SshClient.class, isInAndroidSdk = false)
public class ShadowSshClient {
    private static final int DEFAULT_SSH_PORT = 22;

    private org.apache.sshd.client.SshClient client;
    private volatile ClientSession session;
    private SshClient.ISshOptions options;
    private volatile boolean connected;
    private volatile boolean failed;
    private final CompletableFuture<Void> closed = new CompletableFuture<>();

    @Implementation
    protected void init() {
    }

    @Implementation
    protected void connect(SshClient.ISshOptions sshOptions) {
        options = sshOptions;
        client = org.apache.sshd.client.SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(this::verifyServerKey);
        // The channels that a remote forwarding's server opens back are taken, as the native client takes them.
        client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        client.setUserInteraction(new KeyboardInteraction());
        client.setPasswordAuthenticationReporter(new PasswordAuthenticationReporter() {
            @Override
            public void signalAuthenticationAttempt(ClientSession s, String service, String oldPassword,
                                                    boolean modified, String newPassword) {
                authInfo(AuthMethodType.AUTH_METHOD_TYPE_PASSWORD, AuthMethodState.AUTH_METHOD_STATE_STARTED);
            }

            @Override
            public void signalAuthenticationSuccess(ClientSession s, String service, String password) {
                authInfo(AuthMethodType.AUTH_METHOD_TYPE_PASSWORD, AuthMethodState.AUTH_METHOD_STATE_SUCCEEDED);
            }

            @Override
            public void signalAuthenticationFailure(ClientSession s, String service, String password,
                                                    boolean partial, List<String> methods) {
                authInfo(AuthMethodType.AUTH_METHOD_TYPE_PASSWORD, AuthMethodState.AUTH_METHOD_STATE_FAILED);
            }
        });
        client.setPublicKeyAuthenticationReporter(new PublicKeyAuthenticationReporter() {
            @Override
            public void signalAuthenticationAttempt(ClientSession s, String service, KeyPair identity, String signature) {
                authInfo(AuthMethodType.AUTH_METHOD_TYPE_PUBLICKEY, AuthMethodState.AUTH_METHOD_STATE_STARTED);
            }

            @Override
            public void signalAuthenticationSuccess(ClientSession s, String service, KeyPair identity) {
                authInfo(AuthMethodType.AUTH_METHOD_TYPE_PUBLICKEY, AuthMethodState.AUTH_METHOD_STATE_SUCCEEDED);
            }

            @Override
            public void signalAuthenticationFailure(ClientSession s, String service, KeyPair identity,
                                                    boolean partial, List<String> methods) {
                authInfo(AuthMethodType.AUTH_METHOD_TYPE_PUBLICKEY, AuthMethodState.AUTH_METHOD_STATE_FAILED);
            }
        });
        client.start();
        NativeLoop.work(this::open);
    }

    private void open() {
        try {
            ProxyOptions proxy = options.getProxyOptions();
            session = (proxy == null ? client.connect(options.getUsername(), options.getHost(), options.getPort())
                    : client.connect(options.getUsername(), throughProxy(proxy)))
                    .verify(NativeLoop.TIMEOUT_MILLIS).getSession();
            session.addCloseFutureListener(future -> {
                if (connected && !failed) {
                    NativeLoop.post(options::onDisconnect);
                }
            });
            if (!TextUtils.isEmpty(options.getPrivateKey())) {
                for (KeyPair keyPair : ShadowKeygen.loadKeyPairs(options.getPrivateKey(), options.getPassphrase())) {
                    session.addPublicKeyIdentity(keyPair);
                }
            }
            if (!TextUtils.isEmpty(options.getPassword())) {
                session.addPasswordIdentity(options.getPassword());
            }
            session.auth().verify(NativeLoop.TIMEOUT_MILLIS);
            connected = true;
            NativeLoop.post(options::onConnect);
        } catch (Exception e) {
            failed = true;
            int type = session == null ? Error.NETWORK : Error.PROTOCOL;
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            if (session != null) {
                session.close(true);
            }
            NativeLoop.post(() -> options.onError(type, 0, message));
        }
    }

    /**
     * Opens the way to the host through the proxy (type 1 is an HTTP proxy, which takes a CONNECT
     * request; 2 is SOCKS4 and 3 SOCKS5), and returns a loopback port that relays it.
     */
    private SocketAddress throughProxy(ProxyOptions proxy) throws IOException {
        Socket tunnel;
        if (proxy.getType() == 1) {
            tunnel = new Socket(proxy.getHost(), proxy.getPort());
            String target = options.getHost() + ":" + options.getPort();
            String login = TextUtils.isEmpty(proxy.getUsername()) ? "" : "Proxy-Authorization: Basic "
                    + Base64.getEncoder().encodeToString((proxy.getUsername() + ":" + proxy.getPassword())
                    .getBytes(StandardCharsets.UTF_8)) + "\r\n";
            tunnel.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n"
                    + login + "\r\n").getBytes(StandardCharsets.UTF_8));
            StringBuilder reply = new StringBuilder();
            for (int b; reply.indexOf("\r\n\r\n") < 0 && (b = tunnel.getInputStream().read()) >= 0; ) {
                reply.append((char) b);
            }
            if (!reply.toString().matches("(?s)HTTP/\\S+ 2.*\r\n\r\n")) {
                tunnel.close();
                throw new IOException("The proxy refused the connection: " + reply.toString().trim());
            }
        } else {
            tunnel = new Socket(proxy.getHost(), proxy.getPort());
            DataInputStream in = new DataInputStream(tunnel.getInputStream());
            DataOutputStream out = new DataOutputStream(tunnel.getOutputStream());
            byte[] user = Objects.toString(proxy.getUsername(), "").getBytes(StandardCharsets.UTF_8);
            boolean granted;
            if (proxy.getType() == 2) { // SOCKS4 takes the host's address, and the user as its id
                out.write(new byte[]{4, 1});
                out.writeShort(options.getPort());
                out.write(InetAddress.getByName(options.getHost()).getAddress());
                out.write(user);
                out.write(0);
                byte[] reply = new byte[8];
                in.readFully(reply);
                granted = reply[1] == 90;
            } else { // SOCKS5: a user and password login (RFC 1929) when a user is set; the proxy resolves the name
                int method = user.length > 0 ? 2 : 0;
                out.write(new byte[]{5, 1, (byte) method});
                granted = in.readUnsignedShort() == (5 << 8 | method);
                if (granted && method == 2) {
                    byte[] password = Objects.toString(proxy.getPassword(), "").getBytes(StandardCharsets.UTF_8);
                    out.write(new byte[]{1, (byte) user.length});
                    out.write(user);
                    out.write(password.length);
                    out.write(password);
                    granted = in.readUnsignedShort() == 0x100;
                }
                if (granted) {
                    byte[] host = options.getHost().getBytes(StandardCharsets.UTF_8);
                    out.write(new byte[]{5, 1, 0, 3, (byte) host.length});
                    out.write(host);
                    out.writeShort(options.getPort());
                    byte[] reply = new byte[4];
                    in.readFully(reply);
                    granted = reply[1] == 0;
                    in.skipNBytes((reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.read()) + 2); // the bound address
                }
            }
            if (!granted) {
                tunnel.close();
                throw new IOException("The proxy refused the connection");
            }
        }
        ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        NativeLoop.work(() -> {
            try (ServerSocket accepting = relay; Socket way = tunnel; Socket local = accepting.accept()) {
                NativeLoop.work(() -> {
                    try {
                        local.getInputStream().transferTo(way.getOutputStream());
                        way.shutdownOutput();
                    } catch (IOException closed) {
                        // the session ended
                    }
                });
                way.getInputStream().transferTo(local.getOutputStream());
            } catch (IOException closed) {
                // the session ended
            }
        });
        return relay.getLocalSocketAddress();
    }

    private void authInfo(int type, int state) {
        NativeLoop.post(() -> options.onAuthInfo(type, state));
    }

    /**
     * Checks the key against the known hosts ("hostname key" lines, the hostname "[host]:port" off
     * port 22) and waits for the request to be resolved or cancelled.
     */
    private boolean verifyServerKey(ClientSession clientSession, SocketAddress remote, PublicKey key) {
        String publicKey = PublicKeyEntry.toString(key);
        String[] keyParts = publicKey.split(" ");
        int port = options.getPort();
        String hostname = port == DEFAULT_SSH_PORT ? options.getHost() : "[" + options.getHost() + "]:" + port;
        int result = KnownhostsRequest.CHECK_RESULT_NOTFOUND;
        String[] knownhosts = options.getKnownhosts();
        for (String line : knownhosts != null ? knownhosts : new String[0]) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 3 || !Arrays.asList(parts[0].split(",")).contains(hostname)) {
                continue;
            }
            if (parts[1].equals(keyParts[0]) && parts[2].equals(keyParts[1])) {
                result = KnownhostsRequest.CHECK_RESULT_MATCH;
                break;
            }
            if (parts[1].equals(keyParts[0])) {
                result = KnownhostsRequest.CHECK_RESULT_MISMATCH;
            }
        }
        KnownhostsRequest request = new KnownhostsRequest();
        ShadowKnownhostsRequest shadow = Shadow.extract(request);
        shadow.checkResult = result;
        shadow.keyType = keyParts[0];
        shadow.publicKey = publicKey;
        shadow.fingerprint = KeyUtils.getFingerPrint(key);
        shadow.alias = new KnownhostAlias(options.getHost(), String.valueOf(port));
        closed.thenRun(() -> shadow.answer.complete(false));
        NativeLoop.post(() -> options.onKnownhostsRequest(request));
        return shadow.answer.join();
    }

    private final class KeyboardInteraction implements UserInteraction {
        @Override
        public String[] interactive(ClientSession s, String name, String instruction, String lang,
                                    String[] prompts, boolean[] echo) {
            authInfo(AuthMethodType.AUTH_METHOD_TYPE_KEYBOARD_INTERACTIVE, AuthMethodState.AUTH_METHOD_STATE_STARTED);
            KeyboardInteractiveRequest request = new KeyboardInteractiveRequest();
            ShadowKeyboardInteractiveRequest shadow = Shadow.extract(request);
            shadow.name = name;
            shadow.instruction = instruction;
            shadow.prompts = new SshPrompt[prompts.length];
            for (int i = 0; i < prompts.length; i++) {
                shadow.prompts[i] = new SshPrompt(prompts[i], echo[i]);
            }
            closed.thenRun(() -> shadow.answer.complete(null));
            NativeLoop.post(() -> options.onKeyboardInteractive(request));
            return shadow.answer.join();
        }

        @Override
        public String getUpdatedPassword(ClientSession s, String prompt, String lang) {
            return null;
        }
    }

    @Implementation
    protected void close() {
        closed.complete(null);
        ClientSession current = session;
        if (current != null) {
            current.close(false);
        }
    }

    @Implementation
    protected void dispose() {
        closed.complete(null);
        if (client != null) {
            org.apache.sshd.client.SshClient stopped = client;
            NativeLoop.work(stopped::stop);
        }
    }

    @Implementation
    protected void exec(SshClient.IExecOptions execOptions) {
        NativeLoop.work(() -> {
            try (ChannelExec channel = session.createExecChannel(execOptions.getCommand())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                channel.setOut(out);
                channel.setErr(new ByteArrayOutputStream());
                channel.open().verify(NativeLoop.TIMEOUT_MILLIS);
                channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TimeUnit.DAYS.toMillis(1));
                Integer status = channel.getExitStatus();
                NativeLoop.post(() -> execOptions.onComplete(status != null ? status : -1, out.toByteArray()));
            } catch (IOException | RuntimeException e) {
                NativeLoop.post(() -> execOptions.onError(Error.PROTOCOL, 0, String.valueOf(e.getMessage())));
            }
        });
    }

    @Implementation
    protected void shell(SshClient.IShellOptions shellOptions) {
        openTerminal(null, shellOptions.getPtyOptions(), shellOptions::onReady, shellOptions::onData,
                shellOptions::onDisconnect);
    }

    @Implementation
    protected void interactiveExec(SshClient.IInteractiveExecOptions execOptions) {
        openTerminal(execOptions.getCommand(), execOptions.getPtyOptions(), execOptions::onReady,
                execOptions::onData, execOptions::onDisconnect);
    }

    private void openTerminal(String command, PtyOptions ptyOptions, Consumer<RemoteTerminal> onReady,
                              Consumer<byte[]> onData, Runnable onDisconnect) {
        NativeLoop.work(() -> {
            try {
                PtyCapableChannelSession channel = command == null
                        ? session.createShellChannel() : session.createExecChannel(command);
                channel.setUsePty(true);
                if (ptyOptions != null) {
                    channel.setPtyType((String) NativeLoop.field(ptyOptions, "term"));
                    channel.setPtyColumns((Integer) NativeLoop.field(ptyOptions, "columns"));
                    channel.setPtyLines((Integer) NativeLoop.field(ptyOptions, "rows"));
                }
                Map<String, String> environment = options.getEnvironmentVariables();
                if (environment != null) {
                    environment.forEach(channel::setEnv);
                }
                OutputStream out = new OutputStream() {
                    @Override
                    public void write(int b) {
                        write(new byte[]{(byte) b}, 0, 1);
                    }

                    @Override
                    public void write(byte[] data, int offset, int length) {
                        byte[] part = Arrays.copyOfRange(data, offset, offset + length);
                        NativeLoop.post(() -> onData.accept(part));
                    }
                };
                channel.setOut(out);
                channel.setErr(out);
                channel.open().verify(NativeLoop.TIMEOUT_MILLIS);
                channel.addCloseFutureListener(future -> NativeLoop.post(onDisconnect));
                RemoteTerminal terminal = new RemoteTerminal();
                ((ShadowRemoteTerminal) Shadow.extract(terminal)).channel = channel;
                NativeLoop.post(() -> onReady.accept(terminal));
            } catch (IOException | RuntimeException e) {
                NativeLoop.post(onDisconnect);
            }
        });
    }

    /**
     * Binds the options' bind address and port; local and remote forwardings lead to the options'
     * host and host port.
     */
    @Implementation
    protected void portForwarding(int type, SshClient.IPortForwardingOptions forwardingOptions) {
        NativeLoop.work(() -> {
            try {
                String bindAddress = TextUtils.isEmpty(forwardingOptions.getBindAddress())
                        ? SshdSocketAddress.LOCALHOST_NAME : forwardingOptions.getBindAddress();
                SshdSocketAddress bind = new SshdSocketAddress(bindAddress, forwardingOptions.getPort());
                PortForwardingTracker tracker;
                if (type == SshClient.PORT_FORWARDING_DYNAMIC) {
                    tracker = session.createDynamicPortForwardingTracker(bind);
                } else {
                    SshdSocketAddress target = new SshdSocketAddress(forwardingOptions.getHost(), forwardingOptions.getHostPort());
                    tracker = type == SshClient.PORT_FORWARDING_LOCAL
                            ? session.createLocalPortForwardingTracker(bind, target)
                            : session.createRemotePortForwardingTracker(bind, target);
                }
                session.addCloseFutureListener(future -> NativeLoop.post(forwardingOptions::onDisconnect));
                PortForwarding portForwarding = new PortForwarding();
                ((ShadowPortForwarding) Shadow.extract(portForwarding)).tracker = tracker;
                NativeLoop.post(() -> forwardingOptions.onReady(portForwarding));
            } catch (IOException | RuntimeException e) {
                NativeLoop.post(forwardingOptions::onDisconnect);
            }
        });
    }

    @Implementation
    protected void sftp(SshClient.ISftpOptions sftpOptions) {
        NativeLoop.work(() -> {
            try {
                Sftp sftp = new Sftp();
                ((ShadowSftp) Shadow.extract(sftp)).client = SftpClientFactory.instance().createSftpClient(session);
                NativeLoop.post(() -> sftpOptions.onReady(Sftp.ERROR_OK, sftp));
            } catch (IOException | RuntimeException e) {
                NativeLoop.post(() -> sftpOptions.onReady(ShadowSftp.errorCode(e), null));
            }
        });
    }
}
