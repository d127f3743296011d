/*
 * Host and port pair, both kept as strings, that is valid only when neither is empty.
 */
package com.valmenex.termius.libtermius;

public final class KnownhostAlias {
    private String host;
    private String port;

    public KnownhostAlias(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public boolean isValid() {
        // Throws NullPointerException if either field is null, since isEmpty is called directly.
        return !host.isEmpty() && !port.isEmpty();
    }
}
