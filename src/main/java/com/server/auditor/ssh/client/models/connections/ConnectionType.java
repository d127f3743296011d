package com.server.auditor.ssh.client.models.connections;

/**
 * Constant names are lower case as stored and sent, so name() and valueOf() use these spellings.
 */
public enum ConnectionType {
    ssh,
    telnet,
    local,
    /**
     * A group chain with both kinds of settings. ConnectionProperties merges it like ssh.
     */
    both_ssh_telnet,
    /**
     * fromScheme gives this for a scheme it does not know.
     */
    none;

    /**
     * Maps a URI scheme such as "ssh" or "telnet" to its type; mosh runs over ssh, and an unknown
     * or missing scheme gives none.
     */
    public static ConnectionType fromScheme(String scheme) {
        // Case is ignored, so "SSH" and "Mosh" both give ssh.
        if ("ssh".equalsIgnoreCase(scheme) || "mosh".equalsIgnoreCase(scheme)) {
            return ssh;
        } else if ("telnet".equalsIgnoreCase(scheme)) {
            return telnet;
        } else if ("local".equalsIgnoreCase(scheme)) {
            return local;
        }
        return none;
    }
}
