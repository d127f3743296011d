/*
 * Declares a constructor taking host, username, port, password and private key.
 */
package com.valmenex.terminal.transport.ssh;

public class SshConnectionInfo {


    public SshConnectionInfo(String host, String username, int port, String password, String privateKey) {

    }
}
