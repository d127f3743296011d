package com.server.auditor.ssh.client.icons.os;

/**
 * The operating system shown for a host or session, stored by name in the host_os column and
 * sent by name to the server. The names are the lower-case forms of app.terminal.model.OsType,
 * which the session detects, with none for a host whose system is not known.
 */
public enum OsModelType {
    /**
     * Names are stored and sent as they are, and IconProvider colours by position, so renaming or
     * reordering changes saved data or colours.
     */
    raspbian,
    centos,
    osx,
    ubuntu,
    openbsd,
    netbsd,
    freebsd,
    suse,
    redhat,
    fedora,
    mageia,
    arch,
    gentoo,
    debian,
    linux,
    android,
    routeros,
    none;

    /**
     * A null, empty or unknown name gives none, so rows written by other versions still load.
     */
    public static OsModelType fromName(String name) {
        if (name != null) {
            for (OsModelType type : values()) {
                // Case is ignored, so "Ubuntu" also gives ubuntu.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return none;
    }
}
