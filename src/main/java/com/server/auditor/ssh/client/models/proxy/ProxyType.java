/*
 * Names the proxy protocols as constants: http, socks and socks4.
 */
package com.server.auditor.ssh.client.models.proxy;

public enum ProxyType {
    http,
    socks,
    socks4
}
