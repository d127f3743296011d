/*
 * Holds one proxy's settings as plain mutable fields (host, port, optional credentials and a
 * numeric type code), with a getter and setter for each and no checks on any value.
 */
package com.valmenex.termius.libtermius;

/**
 * Proxy the native client connects through; type is 1 for HTTP, 2 for SOCKS4 and 3 for SOCKS5.
 */
public class ProxyOptions {
    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * Left unset, it stays 0, which is none of the three codes the class comment lists.
     */
    private int type;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
