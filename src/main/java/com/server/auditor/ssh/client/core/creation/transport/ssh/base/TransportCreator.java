package com.server.auditor.ssh.client.core.creation.transport.ssh.base;

import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.session.creation.SessionCreator;

import app.terminal.session2.Session;

/**
 * Creates SSH transports of one kind from the connection's SSH options; the agent forwarding
 * options and the proxy are set on the creator before create().
 */
public abstract class TransportCreator<T extends Session> implements SessionCreator<T> {
    private static final int PROXY_TYPE_HTTP = 1;
    private static final int PROXY_TYPE_SOCKS4 = 2;
    private static final int PROXY_TYPE_SOCKS5 = 3;

    protected final SshOptions mSshOptions;
    protected SshClient.IAgentOptions mAgentOptions;

    protected TransportCreator(SshOptions sshOptions) {
        mSshOptions = sshOptions;
    }

    public void setAgentOptions(SshClient.IAgentOptions agentOptions) {
        mAgentOptions = agentOptions;
    }

    /**
     * The connection goes through the proxy: HTTP when its type is unset. No proxy leaves the
     * options as they are.
     */
    public void setProxy(Proxy proxy) {
        if (proxy == null) {
            return;
        }
        ProxyOptions proxyOptions = new ProxyOptions();
        proxyOptions.setHost(proxy.getHost());
        proxyOptions.setPort(proxy.getPort());
        Identity identity = proxy.getIdentity();
        if (identity != null) {
            proxyOptions.setUsername(identity.getUsername());
            proxyOptions.setPassword(identity.getPassword());
        }
        int type = PROXY_TYPE_HTTP;
        if (proxy.getType() != null) {
            switch (proxy.getType()) {
                case socks4:
                    type = PROXY_TYPE_SOCKS4;
                    break;
                case socks:
                    type = PROXY_TYPE_SOCKS5;
                    break;
                default:
                    break;
            }
        }
        proxyOptions.setType(type);
        mSshOptions.setProxyOptions(proxyOptions);
    }
}
