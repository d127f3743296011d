/*
 * Bridges the native SSH client and the app for one connection attempt. The client reads host,
 * port, credentials, keys, known hosts and keep-alive values through the getters, and reports
 * events through the on... callbacks. A callback that needs an answer from the user records what
 * is pending (a known hosts request, keyboard-interactive prompts, the last action shown) and
 * sends a request to the dialog. Results come back on the main thread through infoReceiver into
 * onDialogResult. That method resolves or cancels the pending native request, or passes the answer
 * to the result listener. The client and connect listeners are optional: without them, events
 * reach only the log and the flags.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.valmenex.terminal.transport.ssh.connection.ConnectionListener;
import com.valmenex.terminal.transport.ssh.session.log.SshLogCollector;
import com.valmenex.termius.libtermius.AddressType;
import com.valmenex.termius.libtermius.AuthMethodState;
import com.valmenex.termius.libtermius.AuthMethodType;
import com.valmenex.termius.libtermius.KeyboardInteractiveRequest;
import com.valmenex.termius.libtermius.KnownhostsRequest;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.SshPrompt;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController.InfoActivityRequest;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.KnownHostsSaver;

import app.terminal.session2.LogCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings and callbacks of one SSH connection attempt. It answers the native client from the
 * connection's settings, logs the client's events, tells the client wrapper about connect, error
 * and disconnect, and asks the user through the connection dialog (known host keys, keyboard
 * interactive answers, passwords, usernames, passphrases, connection type), whose answers come
 * back through the result receiver and go on to the result listener.
 */
public class SshOptions implements SshClient.ISshOptions {

    /**
     * Answers from the connection dialog that restart or stop the attempt.
     */
    public interface LibTermiusResultListener {
        void onSetIdentity(Identity identity);

        /**
         * Receives this session's own id when a password prompt is confirmed, or the id the dialog
         * sends with a retry result.
         */
        void onRetry(Integer sessionIdToRemove);

        void onSetPassphrase(String passphrase);

        void onConnectionTypeSelected(ConnectionType connectionType, boolean useMosh);

        /**
         * Receives the id of the host chain session and the port of the chain's last hop, both
         * read from the dialog's result bundle.
         */
        void onChainConnected(Integer hostChainSessionId, int port);

        void onCancel();
    }

    /**
     * Told once the dialog of a successful connection has closed.
     */
    public interface LibTermiusConnectListener {
        /**
         * Called only for the close result that arrives after onSuccess has set the succeeded
         * flag.
         */
        void onConnect();
    }

    /**
     * Used both as the fallback for a missing or non-positive port and to choose the plain or
     * bracketed known hosts name.
     */
    private static final int DEFAULT_SSH_PORT = 22;
    /**
     * Result codes the dialog sends back to infoReceiver; onDialogResult switches on them and
     * ignores any other code.
     */
    private static final int RESULT_YES = 1;
    private static final int RESULT_NO = 2;
    private static final int RESULT_PASSWORD = 3;
    private static final int RESULT_PASSPHRASE = 4;
    private static final int RESULT_IDENTITY = 5;
    private static final int RESULT_RETRY = 6;
    private static final int RESULT_CLOSED = 7;
    private static final int RESULT_KEYBOARD_INTERACTIVE = 8;
    private static final int RESULT_CANCELED = 9;
    private static final int RESULT_CONNECTION_TYPE = 10;
    private static final int RESULT_CHAIN_CONNECTED = 11;

    private final Connection connection;
    private final LibTermiusResultListener resultListener;
    private final LibTermiusInfoActivityController infoActivityController;
    private final int sessionId;
    private final boolean isTerminalSession;
    private boolean isShowConnectionLogs;
    /**
     * Collects every event message of this attempt: connects, disconnects, authentication steps,
     * host key prompts and errors.
     */
    private final LogCollector logger = new SshLogCollector();

    private ProxyOptions proxyOptions;
    /**
     * Starts as an empty map, so the client gets no variables unless a setter replaces it.
     */
    private Map<String, String> environmentVariables = new HashMap<>();
    private int keepAliveInterval;
    private int keepAliveWantReply;
    private Integer hostChainSessionId;

    private ConnectionListener clientListener;
    private LibTermiusConnectListener connectListener;
    /**
     * Both flags are volatile so that a write made on one thread, such as a native callback, is
     * seen by a read on another.
     */
    private volatile boolean authenticated;
    private volatile boolean succeeded;
    /**
     * Ensures the stored password is offered to a hidden prompt at most once, until setPassword
     * stores a new password and clears the flag.
     */
    private boolean storedPasswordOffered;
    /**
     * The last action shown; onFailed and the yes result read it to tell whether a password prompt
     * is open.
     */
    private String pendingAction;
    private KnownhostsRequest pendingKnownhostsRequest;
    /**
     * Captured when the key is shown, so that an accepted key is saved under the same name the
     * user saw.
     */
    private String pendingKnownhostName;
    private KeyboardInteractiveRequest pendingKeyboardInteractive;
    private SshPrompt[] pendingPrompts;
    /**
     * The number of answers collected so far is also the index of the next prompt to ask.
     */
    private final List<String> keyboardInteractiveAnswers = new ArrayList<>();

    /**
     * The Handler is bound to the main looper, so every dialog result and every state change it
     * makes runs on the main thread.
     */
    private final ResultReceiver infoReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            onDialogResult(resultCode, resultData);
        }
    };

    public SshOptions(Connection connection,
                      LibTermiusResultListener resultListener,
                      LibTermiusInfoActivityController infoActivityController,
                      int sessionId,
                      boolean isTerminalSession,
                      boolean isShowConnectionLogs) {
        this.connection = connection;
        this.resultListener = resultListener;
        this.infoActivityController = infoActivityController;
        this.sessionId = sessionId;
        this.isTerminalSession = isTerminalSession;
        this.isShowConnectionLogs = isShowConnectionLogs;
    }

    public Connection getConnection() {
        return connection;
    }

    public int getSessionId() {
        return sessionId;
    }

    public boolean isTerminalSession() {
        return isTerminalSession;
    }

    public boolean isShowConnectionLogs() {
        return isShowConnectionLogs;
    }

    public ResultReceiver getInfoReceiver() {
        return infoReceiver;
    }

    public LogCollector getLogger() {
        return logger;
    }

    public Integer getHostChainSessionId() {
        return hostChainSessionId;
    }

    public void setHostChainSessionId(Integer hostChainSessionId) {
        this.hostChainSessionId = hostChainSessionId;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Each client callback null-checks this listener, so events that arrive before it is set are
     * only logged.
     */
    public void setClientListener(ConnectionListener clientListener) {
        this.clientListener = clientListener;
    }

    public void setConnectListener(LibTermiusConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setProxyOptions(ProxyOptions proxyOptions) {
        this.proxyOptions = proxyOptions;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setKeepAliveWantReply(int keepAliveWantReply) {
        this.keepAliveWantReply = keepAliveWantReply;
    }

    private SshProperties getSshProperties() {
        return connection.getSafeSshProperties();
    }

    @Override
    public String getHost() {
        return connection.getHost();
    }

    @Override
    public int getPort() {
        // Example: a null, 0 or -1 port gives 22; a port of 2222 is returned as 2222.
        Integer port = getSshProperties().getPort();
        return port != null && port > 0 ? port : DEFAULT_SSH_PORT;
    }

    @Override
    public String getUsername() {
        return getSshProperties().getUser();
    }

    @Override
    public String getPassword() {
        Identity identity = getSshProperties().getIdentity();
        return identity != null ? identity.getPassword() : null;
    }

    @Override
    public String getPublicKey() {
        SshKeyDBModel sshKey = getSshProperties().getSshKey();
        return sshKey != null ? sshKey.getPublicKey() : null;
    }

    @Override
    public String getPrivateKey() {
        SshKeyDBModel sshKey = getSshProperties().getSshKey();
        return sshKey != null ? sshKey.getPrivateKey() : null;
    }

    @Override
    public String getPassphrase() {
        SshKeyDBModel sshKey = getSshProperties().getSshKey();
        return sshKey != null ? sshKey.getPassphrase() : null;
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    @Override
    public ProxyOptions getProxyOptions() {
        return proxyOptions;
    }

    @Override
    public int getAddressType() {
        // Always unspecified, so the address family is left to the client.
        return AddressType.ADDRESS_TYPE_UNSPECIFIED;
    }

    @Override
    public int getKeepaliveInterval() {
        return keepAliveInterval;
    }

    @Override
    public int getKeepaliveWantReply() {
        return keepAliveWantReply;
    }

    /**
     * Known hosts as "hostname key" lines, the hostname written as OpenSSH does: the bare host on
     * port 22, "[host]:port" on any other port.
     */
    @Override
    public String[] getKnownhosts() {
        // Rows come from the known hosts store on each call, in the adapter's order; an empty
        // store gives an empty array.
        List<KnownHostsDBModel> knownHosts = getKnownHostsAdapter().getItemListWhichNotDeleted();
        String[] lines = new String[knownHosts.size()];
        for (int i = 0; i < lines.length; i++) {
            // The stored hostname is written as it is, then one space and the stored public key.
            lines[i] = knownHosts.get(i).getHostname() + " " + knownHosts.get(i).getPublicKey();
        }
        return lines;
    }

    private static KnownHostsDBAdapter getKnownHostsAdapter() {
        return new KnownHostsDBAdapter(TermiusApplication.getTermiusAppContext().getContentResolver());
    }

    private String getKnownhostName() {
        // Example: host example.org on port 22 gives "example.org"; on port 2222 it gives
        // "[example.org]:2222".
        int port = getPort();
        return port == DEFAULT_SSH_PORT ? getHost() : "[" + getHost() + "]:" + port;
    }

    @Override
    public void onConnect() {
        logger.addMessage("Connected to " + getHost() + ":" + getPort());
        // A finished connect counts as authenticated even if no auth-success event arrived first.
        authenticated = true;
        if (clientListener != null) {
            clientListener.onConnected();
        }
    }

    /**
     * A key that matches a known host is accepted at once; an unknown or changed key is shown to
     * the user, and an accepted unknown key is saved to the known hosts.
     */
    @Override
    public void onKnownhostsRequest(KnownhostsRequest request) {
        int checkResult = request.getCheckResult();
        // Only a matching key skips the dialog; every other check result falls through to the
        // prompt.
        if (checkResult == KnownhostsRequest.CHECK_RESULT_MATCH) {
            request.resolve();
            return;
        }
        // Kept so that the yes, no and cancel results can resolve or cancel this exact request
        // later.
        pendingKnownhostsRequest = request;
        pendingKnownhostName = getKnownhostName();
        // A mismatch shows the changed-key text; any other non-matching result is treated as an
        // unknown key.
        int messageId = checkResult == KnownhostsRequest.CHECK_RESULT_MISMATCH
                ? R.string.known_host_key_changed : R.string.known_host_key_unknown;
        // The format arguments are the known hosts name, the key type and the fingerprint, in that
        // order.
        String message = getString(messageId, pendingKnownhostName, request.getKeyType(), request.getFingerprint());
        logger.addMessage(message);
        showRequest(LibTermiusInfoActivityController.ACTION_PROMPT_YES_NO, message);
    }

    @Override
    public void onAuthInfo(int type, int state) {
        logger.addMessage("Authentication by " + getAuthMethodName(type) + ": " + getAuthStateName(state));
        // The password prompt opens only for a failed password attempt made before any method has
        // succeeded, so a failure that follows a success asks nothing.
        if (state == AuthMethodState.AUTH_METHOD_STATE_SUCCEEDED) {
            authenticated = true;
        } else if (state == AuthMethodState.AUTH_METHOD_STATE_FAILED
                && type == AuthMethodType.AUTH_METHOD_TYPE_PASSWORD && !authenticated) {
            showRequest(LibTermiusInfoActivityController.ACTION_PROMPT_PASSWORD, "");
        }
    }

    /**
     * Prompts are answered one at a time; the first hidden prompt is answered with the stored
     * password, if there is one, without asking.
     */
    @Override
    public void onKeyboardInteractive(KeyboardInteractiveRequest request) {
        SshPrompt[] prompts = request.getPrompts();
        if (prompts == null || prompts.length == 0) {
            // No prompts means nothing to ask: the request is resolved at once with no answers and
            // no dialog.
            request.resolve(new String[0]);
            return;
        }
        pendingKeyboardInteractive = request;
        pendingPrompts = prompts;
        // Cleared so that answer indexing starts again at the first prompt of this request.
        keyboardInteractiveAnswers.clear();
        askNextPrompt();
    }

    private void askNextPrompt() {
        // Picks the prompt whose index equals the number of answers collected so far.
        SshPrompt prompt = pendingPrompts[keyboardInteractiveAnswers.size()];
        String password = getPassword();
        // Only a hidden (non-echo) prompt gets the stored password, only once, and only when one
        // is stored and non-empty; echoed prompts always go to the user.
        if (!prompt.getEcho() && !storedPasswordOffered && !TextUtils.isEmpty(password)) {
            storedPasswordOffered = true;
            answerPrompt(password);
            return;
        }
        String instruction = pendingKeyboardInteractive.getInstruction();
        // Example: instruction "Verify" and prompt "Code:" show "Verify\nCode:"; with no
        // instruction, only "Code:" is shown.
        String message = TextUtils.isEmpty(instruction) ? prompt.getText() : instruction + "\n" + prompt.getText();
        showRequest(LibTermiusInfoActivityController.ACTION_PROMPT_KEYBOARD_INTERACTIVE, message);
    }

    private void answerPrompt(String answer) {
        keyboardInteractiveAnswers.add(answer);
        // Each answer, stored or typed, moves on to the next prompt until every prompt has an
        // answer.
        if (keyboardInteractiveAnswers.size() < pendingPrompts.length) {
            askNextPrompt();
            return;
        }
        KeyboardInteractiveRequest request = pendingKeyboardInteractive;
        // The pending request is cleared before resolving, so a late keyboard-interactive result
        // finds nothing pending and is ignored.
        pendingKeyboardInteractive = null;
        request.resolve(keyboardInteractiveAnswers.toArray(new String[0]));
    }

    @Override
    public void onError(int type, int code, String message) {
        logger.addMessage(message);
        if (clientListener != null) {
            // The native error type and code are dropped; the listener gets only the message,
            // wrapped in an Exception.
            clientListener.onFailed(new Exception(message));
        }
    }

    @Override
    public void onDisconnect() {
        logger.addMessage("Disconnected from " + getHost());
        if (clientListener != null) {
            clientListener.onDisconnected();
        }
    }

    public void showConnectionLogs() {
        // Sets the flag for the rest of this object's life, so the getter reports true from now
        // on.
        isShowConnectionLogs = true;
        showRequest(LibTermiusInfoActivityController.ACTION_SHOW_CONNECTION_LOGS, "");
    }

    public void onPromptConnectionType() {
        showRequest(LibTermiusInfoActivityController.ACTION_PROMPT_CONNECTION_TYPE, "");
    }

    public void onPromptUsername() {
        showRequest(LibTermiusInfoActivityController.ACTION_PROMPT_USERNAME, "");
    }

    public void onPromptPassphrase(String message) {
        showRequest(LibTermiusInfoActivityController.ACTION_PROMPT_PASSPHRASE, message);
    }

    /**
     * Connects through the chain's hosts, which the session manager starts;
     * the last hop's forwarded port comes back as onChainConnected, a failure as onCancel.
     */
    public void onPromptHostChain(ChainingHost chainingHost) {
        // The same request object goes both to the dialog and to the session manager, which
        // connects the chain's hosts while the dialog is shown.
        InfoActivityRequest request = new InfoActivityRequest(this,
                LibTermiusInfoActivityController.ACTION_PROMPT_HOST_CHAIN, "");
        infoActivityController.showRequest(request);
        SessionManager.getInstance().connectHostChainSession(chainingHost.getHostList(), request);
    }

    public void onSuccess() {
        // Read when the close result arrives, to decide whether the connect listener is told.
        succeeded = true;
        showRequest(LibTermiusInfoActivityController.ACTION_SUCCESS, "");
        // A hop of a host chain keeps no dialog of its own: the chain goes on in the same dialog.
        if (hostChainSessionId != null) {
            unlock();
        }
    }

    /**
     * The failure is not shown while the user is asked for a new password: the answer retries.
     */
    public void onFailed(String message) {
        // While a password prompt is pending, the failure is not shown, so the password dialog
        // stays open.
        if (LibTermiusInfoActivityController.ACTION_PROMPT_PASSWORD.equals(pendingAction)) {
            return;
        }
        showRequest(LibTermiusInfoActivityController.ACTION_FAILED, message);
    }

    /**
     * Lets the connection dialog serve other sessions.
     */
    public void unlock() {
        infoActivityController.unlock(sessionId);
    }

    /**
     * Records the action before showing it, so later results and onFailed can see which request is
     * open; each request carries this options object.
     */
    private void showRequest(String action, String message) {
        pendingAction = action;
        infoActivityController.showRequest(new InfoActivityRequest(this, action, message));
    }

    private void onDialogResult(int resultCode, Bundle data) {
        switch (resultCode) {
            case RESULT_YES:
                // A pending known hosts request takes priority: yes saves the key if it is not
                // already stored and accepts it. Otherwise yes on a password prompt asks for a
                // retry of this session.
                if (pendingKnownhostsRequest != null) {
                    KnownHostsSaver.addKnownHostIfAbsent(new KnownHostsDBModel(pendingKnownhostName, pendingKnownhostsRequest.getPublicKey()));
                    resolveKnownhostsRequest(true);
                } else if (LibTermiusInfoActivityController.ACTION_PROMPT_PASSWORD.equals(pendingAction)) {
                    // Cleared first, so that onFailed during the retry is shown again instead of
                    // being suppressed.
                    pendingAction = null;
                    resultListener.onRetry(sessionId);
                }
                break;
            case RESULT_NO:
                // Does nothing when no known hosts request is pending.
                resolveKnownhostsRequest(false);
                break;
            case RESULT_PASSWORD:
                // Only stores the password on the identity; the retry itself comes from a separate
                // result.
                setPassword(data.getString("password"));
                break;
            case RESULT_PASSPHRASE:
                resultListener.onSetPassphrase(data.getString("passphrase"));
                break;
            case RESULT_IDENTITY:
                resultListener.onSetIdentity((Identity) data.getParcelable("identity"));
                break;
            case RESULT_RETRY:
                resultListener.onRetry(data.getInt("failed_session_id"));
                break;
            case RESULT_CLOSED:
                // Frees the dialog for other sessions before the connect listener runs.
                unlock();
                if (succeeded && connectListener != null) {
                    connectListener.onConnect();
                }
                break;
            case RESULT_KEYBOARD_INTERACTIVE:
                // Ignored when no keyboard-interactive request is pending, for example after a
                // cancel or after the last answer.
                if (pendingKeyboardInteractive != null) {
                    answerPrompt(data.getString("password"));
                }
                break;
            case RESULT_CANCELED:
                // Cancel unwinds every pending thing: it rejects a shown host key, cancels open
                // prompts, clears the action, frees the dialog and tells the result listener.
                resolveKnownhostsRequest(false);
                if (pendingKeyboardInteractive != null) {
                    pendingKeyboardInteractive.cancel();
                    pendingKeyboardInteractive = null;
                }
                pendingAction = null;
                unlock();
                resultListener.onCancel();
                break;
            case RESULT_CONNECTION_TYPE:
                resultListener.onConnectionTypeSelected(
                        ConnectionType.valueOf(data.getString("connection_type")),
                        data.getBoolean("use_mosh", false));
                break;
            case RESULT_CHAIN_CONNECTED:
                // Bundle.getInt gives 0 for a missing key, so an absent id or port arrives as 0.
                resultListener.onChainConnected(data.getInt("host_chain_session_id"),
                        data.getInt("host_chain_last_port"));
                break;
            default:
                break;
        }
    }

    private void resolveKnownhostsRequest(boolean accepted) {
        // The field is cleared before the request is resolved, so each request is resolved or
        // cancelled at most once.
        KnownhostsRequest request = pendingKnownhostsRequest;
        pendingKnownhostsRequest = null;
        // No request is pending, so there is nothing to resolve; this lets the no and cancel
        // results call in without checking first.
        if (request == null) {
            return;
        }
        if (accepted) {
            request.resolve();
        } else {
            request.cancel();
        }
    }

    /**
     * A password typed at the prompt goes on the connection's identity, so a retry uses it.
     */
    private void setPassword(String password) {
        SshProperties sshProperties = getSshProperties();
        Identity identity = sshProperties.getIdentity();
        // With no identity, one is built from the connection's username and the typed password and
        // attached to the connection.
        if (identity == null) {
            identity = new Identity(sshProperties.getUser(), password, null, false);
            sshProperties.setIdentity(identity);
        } else {
            identity.setPassword(password);
        }
        // Lets the new password be offered once more to a hidden keyboard-interactive prompt.
        storedPasswordOffered = false;
    }

    private static String getString(int resId, Object... args) {
        // Formats the app string resource with the given arguments, through the application
        // context.
        return TermiusApplication.getTermiusAppContext().getString(resId, args);
    }

    /**
     * Turns the native method type into the name written in the log; any unlisted type is logged
     * as "unknown method".
     */
    private static String getAuthMethodName(int type) {
        switch (type) {
            case AuthMethodType.AUTH_METHOD_TYPE_NONE:
                return "none";
            case AuthMethodType.AUTH_METHOD_TYPE_GSS_API_WITH_MIC:
                return "gssapi-with-mic";
            case AuthMethodType.AUTH_METHOD_TYPE_HOSTBASED:
                return "hostbased";
            case AuthMethodType.AUTH_METHOD_TYPE_PUBLICKEY:
                return "publickey";
            case AuthMethodType.AUTH_METHOD_TYPE_KEYBOARD_INTERACTIVE:
                return "keyboard-interactive";
            case AuthMethodType.AUTH_METHOD_TYPE_PASSWORD:
                return "password";
            default:
                return "unknown method";
        }
    }

    /**
     * Turns the native state into the word written in the log; any unlisted state is logged as
     * "unknown".
     */
    private static String getAuthStateName(int state) {
        switch (state) {
            case AuthMethodState.AUTH_METHOD_STATE_STARTED:
                return "started";
            case AuthMethodState.AUTH_METHOD_STATE_FAILED:
                return "failed";
            case AuthMethodState.AUTH_METHOD_STATE_SUCCEEDED:
                return "succeeded";
            default:
                return "unknown";
        }
    }
}
