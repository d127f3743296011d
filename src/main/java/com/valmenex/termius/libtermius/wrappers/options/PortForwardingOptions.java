/*
 * Describes one port forwarding rule for the SSH client and tracks when it becomes ready. The
 * three factory methods fix the rule type: 0 for local, 1 for remote and 2 for dynamic. The
 * private constructor means no other type value can be created from outside. Once onReady arrives,
 * the PortForwarding handle is stored and the optional connected listener is told;
 * getPortForwarding returns null before that.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.PortForwarding;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.PortForwardingSessionTransport;

import timber.log.Timber;

public final class PortForwardingOptions implements SshClient.IPortForwardingOptions {

    private int mRuleType;
    private String mBindAddress;
    private String mHost;
    private int mPort;
    private int mHostPort;
    private PortForwarding mPortForwarding;
    private PortForwardingSessionTransport.IOnPortForwardingConnected mOnPortForwardingConnected;

    private PortForwardingOptions(int ruleType, String bindAddress, String host, int port, int hostPort, PortForwardingSessionTransport.IOnPortForwardingConnected onPortForwardingConnected) {
        this.mRuleType = ruleType;
        this.mBindAddress = bindAddress;
        this.mHost = host;
        this.mPort = port;
        this.mHostPort = hostPort;
        this.mOnPortForwardingConnected = onPortForwardingConnected;
    }

    public static PortForwardingOptions createLocalPortForwarding(String bindAddress,
                                                                  String host, int port, int hostPort,
                                                                  PortForwardingSessionTransport.IOnPortForwardingConnected onPortForwardingConnected) {
        return new PortForwardingOptions(0, bindAddress, host, port, hostPort, onPortForwardingConnected);
    }

    /**
     * A dynamic rule has no target, so host is null and hostPort is 0; only bindAddress and port
     * come from the caller.
     */
    public static PortForwardingOptions createDynamicPortForwarding(String bindAddress,
                                                                    int port,
                                                                    PortForwardingSessionTransport.IOnPortForwardingConnected onPortForwardingConnected) {
        return new PortForwardingOptions(2, bindAddress, null, port, 0, onPortForwardingConnected);
    }

    /**
     * Takes the same fields as the local rule and differs only in using type 1.
     */
    public static PortForwardingOptions createRemotePortForwarding(String bindAddress,
                                                                   String host,
                                                                   int port,
                                                                   int hostPort,
                                                                   PortForwardingSessionTransport.IOnPortForwardingConnected onPortForwardingConnected) {
        return new PortForwardingOptions(1, bindAddress, host, port, hostPort, onPortForwardingConnected);
    }

    @Override
    public String getBindAddress() {
        return mBindAddress;
    }

    @Override
    public String getHost() {
        return mHost;
    }

    @Override
    public int getHostPort() {
        return mHostPort;
    }

    @Override
    public int getPort() {
        return mPort;
    }

    /**
     * Not one of the IPortForwardingOptions overrides; returns the 0, 1 or 2 set by whichever
     * factory method was used.
     */
    public int getRuleType() {
        return mRuleType;
    }

    /**
     * Only logs; the stored PortForwarding handle is kept after disconnect.
     */
    @Override
    public void onDisconnect() {
        Timber.d("--- port forwarding disconnected");
    }

    /**
     * The handle is stored before the listener runs, so the listener can already read it through
     * getPortForwarding.
     */
    @Override
    public void onReady(PortForwarding portForwarding) {
        mPortForwarding = portForwarding;
        if (mOnPortForwardingConnected != null) {
            mOnPortForwardingConnected.onPortForwardingConnected();
        }
    }

    public PortForwarding getPortForwarding() {
        return mPortForwarding;
    }
}
