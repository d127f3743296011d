package com.valmenex.termius.libtermius.crypto;

/**
 * Native cipher made by one of the Crypto.Systems factories; mObj is its native handle. Each
 * call records an error code (0 means none) that getLastError reads; dispose releases the handle.
 */
public final class CryptoSystem {
    private long mObj;

    /**
     * Private, so instances come only from the native factories.
     */
    private CryptoSystem() {
    }

    public native byte[] encrypt(byte[] data);

    public native byte[] decrypt(byte[] data);

    /**
     * The team key encrypted for the member whose public key is given (systems made by ForOwner).
     */
    public native byte[] exchangeSecret(byte[] publicKey);

    public native int getLastError();

    public native void dispose();

    /**
     * Reads the last error code, then releases the system.
     */
    public int getLastErrorAndDispose() {
        // The error is read while the handle still exists, before dispose releases it.
        int error = getLastError();
        dispose();
        return error;
    }
}
