package com.server.auditor.ssh.client.yubikey;

/**
 * One one-time code read from a hardware key, with the label of the account it belongs to.
 */
public class YubiKeyCode {
    private final String code;
    private final String label;

    /**
     * Both values are kept as given, with no checks, so either may be null.
     */
    public YubiKeyCode(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
