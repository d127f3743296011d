/*
 * Runs one port-forwarding rule as a background session on top of a LibTermius SSH client. A rule
 * must be set before connect, which turns the rule's type string into a ForwardType, builds
 * matching forwarding options and starts the client. Client events are relayed to the session's
 * notifications. Connected is passed on only once the client is connected and has an active
 * forwarding, and the forwarding options call that same connected handler through a callback.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.connection.ConnectionListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.options.PortForwardingOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import app.terminal.session.SessionType;
import app.terminal.session2.LogCollector;
import app.terminal.session2.Session;
import app.terminal.model.ForwardType;

import java.util.HashMap;
import java.util.Map;

public class PortForwardingSessionTransport extends Session {

    /**
     * Keys are the rule type strings. Any other string maps to null, and switching on a null enum
     * throws NullPointerException.
     */
    public static Map<String, ForwardType> TYPES_MAP = new HashMap<>();

    static {
        TYPES_MAP.put("Local Rule", ForwardType.Local);
        TYPES_MAP.put("Remote Rule", ForwardType.Remote);
        TYPES_MAP.put("Dynamic Rule", ForwardType.Dynamic);
    }

    public interface IOnPortForwardingConnected {
        void onPortForwardingConnected();
    }

    private LibTermiusSshClient mLibTermiusSshClient;

    /**
     * Field initializers run before the constructor body, so mOnClientStateChanged is already set
     * when it is registered here despite being declared below.
     */
    protected PortForwardingSessionTransport(SshOptions sshOptions) {
        super(SessionType.Background);
        mLibTermiusSshClient = new LibTermiusSshClient(sshOptions);
        mLibTermiusSshClient.setOnClientStateChangedListener(mOnClientStateChanged);
    }

    private ConnectionListener mOnClientStateChanged = new ConnectionListener() {

        @Override
        public void onConnected() {
            // A connected event is dropped unless the client also has an active forwarding; the
            // readiness callback from the options retries through this same check.
            if (isConnected()) {
                notifyOnConnected();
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

    public void setOnSessionTransportStateChanged(StateListener listener) {
        this.mOnSessionTransportStateChanged = listener;
    }

    public void setPortForwardingRule(IPFRule portForwardingRule) {
        mPortForwardingRule = portForwardingRule;
    }

    /**
     * Returns 0 while not connected; otherwise returns the port the active forwarding is bound to.
     */
    public int getBindPort() {
        if (isConnected()) {
            return mLibTermiusSshClient.getPortForwardingOptions().getPortForwarding().getBindPort();
        } else {
            return 0;
        }
    }

    private PortForwardingOptions preparePortForwardingOptions(IPFRule pfRule) {
        // The forwarding options call this when forwarding is ready, which routes into the client
        // listener's onConnected check.
        IOnPortForwardingConnected connectionState = () -> {
            mOnClientStateChanged.onConnected();
        };

        PortForwardingOptions portForwardingOptions = null;
        ForwardType forwardType = TYPES_MAP.get(pfRule.getType());

        switch (forwardType) {
            case Local:
                portForwardingOptions =
                        PortForwardingOptions.createLocalPortForwarding(pfRule.getBoundAddress(),
                                pfRule.getHost(), pfRule.getLocalPort(), pfRule.getRemotePort(), connectionState);

                break;
            case Remote:
                portForwardingOptions =
                        PortForwardingOptions.createRemotePortForwarding(pfRule.getBoundAddress(),
                                pfRule.getHost(), pfRule.getLocalPort(), pfRule.getRemotePort(), connectionState);

                break;
            // Dynamic forwarding needs only the bind address and local port, with no target host
            // or remote port.
            case Dynamic:
                portForwardingOptions =
                        PortForwardingOptions.createDynamicPortForwarding(pfRule.getBoundAddress(),
                                pfRule.getLocalPort(), connectionState);
                break;
            // For any other ForwardType the method returns null options.
            default:
                break;
        }
        return portForwardingOptions;
    }

    @Override
    public void connect() {
        // A rule must have been set first; PortForwardingTransportCreator sets it when it builds
        // the transport.
        if (mPortForwardingRule == null) {
            throw new IllegalStateException("Port Forwarding rule is null");
        }
        PortForwardingOptions portForwardingOptions = preparePortForwardingOptions(mPortForwardingRule);
        mLibTermiusSshClient.setPortForwardingOptions(portForwardingOptions);
        mLibTermiusSshClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        mLibTermiusSshClient.close();
    }

    @Override
    public LogCollector getLogger() {
        // Each call returns a new, empty LogCollector.
        return new LogCollector();
    }

    @Override
    public boolean isConnected() {
        // Both conditions must hold: the client is connected, and its options contain a
        // forwarding.
        return mLibTermiusSshClient.isConnected()
                && mLibTermiusSshClient.getPortForwardingOptions().getPortForwarding() != null;
    }

    private IPFRule mPortForwardingRule;
}
