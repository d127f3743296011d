package com.server.auditor.ssh.client.yubikey.exceptions;

/**
 * The key is protected by a password and no stored handle opened it. The id names the key;
 * missing is true when no handle was stored for it at all.
 */
public class PasswordMissingException extends Exception {
    private final byte[] id;
    private final boolean missing;

    public PasswordMissingException(byte[] id, boolean missing) {
        // The message depends on missing: true means no handle was stored, false means every
        // stored handle was refused.
        super(missing ? "A password is needed" : "The stored password is wrong");
        this.id = id;
        this.missing = missing;
    }

    public byte[] getId() {
        // Returns the same array the exception was built with.
        return id;
    }

    public boolean isMissing() {
        return missing;
    }
}
