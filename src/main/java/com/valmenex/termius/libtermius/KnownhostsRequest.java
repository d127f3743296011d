/*
 * Java handle for a native known-hosts check on a server key. It exposes the result code,
 * fingerprint, key type, public key and host alias, and is ended with resolve or cancel.
 */
package com.valmenex.termius.libtermius;

public final class KnownhostsRequest {
    /**
     * Result codes returned by getCheckResult.
     */
    public static final int CHECK_RESULT_MATCH = 0;
    public static final int CHECK_RESULT_MISMATCH = 1;
    public static final int CHECK_RESULT_NOTFOUND = 2;
    public static final int CHECK_RESULT_FAILURE = 3;

    private long mObj;

    public KnownhostsRequest() {
        mObj = 0;
    }

    public native void cancel();

    public native int getCheckResult();

    public native String getFingerprint();

    public native String getKeyType();

    public native KnownhostAlias getKnownhostAlias();

    public native String getPublicKey();

    public native void resolve();
}
