/*
 * Holds fixed connection settings for one telnet session and forwards connection events to an
 * optional TelnetChannelCallback. The settings come from the constructor or are hard-coded, and
 * each event method checks the callback for null first. Events that arrive before
 * setTelnetChannelCallback is called, or after it is set to null, are dropped without error.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.TelnetClient;

import java.util.Map;

public final class TelnetOptions implements TelnetClient.ITelnetOptions {
    private final String username;
    private final String password;
    private final String host;
    private final int port;
    private final String terminalType;

    private TelnetChannelCallback telnetChannelCallback;

    public TelnetOptions(String username, String password, String host, int port, String terminalType) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.terminalType = terminalType;
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
        // No environment variables are supplied; the result is null rather than an empty map.
        return null;
    }

    @Override
    public PtyOptions getPtyOptions() {
        // A new PtyOptions is built on each call, with the constructor's terminal type and the
        // fixed sizes 80 and 24.
        return new PtyOptions(terminalType, 80, 24);
    }

    @Override
    public boolean getLocalEcho() {
        // Local echo is always reported as on, whatever the host.
        return true;
    }

    @Override
    public int getAddressType() {
        // The address type is always 0; the host string is not inspected.
        return 0;
    }

    @Override
    public void onConnect() {
        if (null != telnetChannelCallback) {
            telnetChannelCallback.onConnect();
        }
    }

    @Override
    public void onData(byte[] data) {
        if (null != telnetChannelCallback) {
            telnetChannelCallback.onData(data);
        }
    }

    @Override
    public void onDisconnect() {
        if (null != telnetChannelCallback) {
            telnetChannelCallback.onDisconnect();
        }
    }

    @Override
    public void onError(int i, int i1, String str) {
        if (null != telnetChannelCallback) {
            // The two error integers and the message are passed on unchanged.
            telnetChannelCallback.onError(i, i1, str);
        }
    }

    public final TelnetChannelCallback getTelnetChannelCallback() {
        return this.telnetChannelCallback;
    }

    /**
     * The callback can be replaced or cleared at any time, and later events go only to whatever is
     * set when they fire.
     */
    public final void setTelnetChannelCallback(TelnetChannelCallback telnetChannelCallback) {
        this.telnetChannelCallback = telnetChannelCallback;
    }
}
