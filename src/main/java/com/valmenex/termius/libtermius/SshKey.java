/*
 * Holder for one SSH key's type code, fingerprint, and public and private key text, with no
 * setters; Keygen and SshAgentStorage return it.
 */
package com.valmenex.termius.libtermius;

public final class SshKey {
    /**
     * These type codes differ from Keygen.IKeygenOptions: here RSA is 0 and unknown is 4.
     */
    public static final int KEY_TYPE_RSA = 0;
    public static final int KEY_TYPE_DSA = 1;
    public static final int KEY_TYPE_ECDSA = 2;
    public static final int KEY_TYPE_ED25519 = 3;
    public static final int KEY_TYPE_UNKNOWN = 4;

    private int type = KEY_TYPE_UNKNOWN;
    private String fingerprint;
    private String publicKey;
    private String privateKey;

    public SshKey(int type, String fingerprint, String publicKey, String privateKey) {
        this.type = type;
        this.fingerprint = fingerprint;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public int getType() {
        return type;
    }
}
