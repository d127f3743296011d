package com.valmenex.termius.libtermius.crypto;

/**
 * A public key and its private key, as raw bytes.
 */
public final class KeyPair {
    private final byte[] publicKey;
    private final byte[] privateKey;

    public KeyPair(byte[] publicKey, byte[] privateKey) {
        // The arrays are kept as passed, not copied, so later changes by the caller show through
        // the getters.
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }
}
