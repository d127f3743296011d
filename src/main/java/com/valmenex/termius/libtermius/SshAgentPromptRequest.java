/*
 * Java handle for a native agent prompt, which is answered with accept or decline. It exposes the
 * fingerprint of the key involved and an int request type.
 */
package com.valmenex.termius.libtermius;

public final class SshAgentPromptRequest {
    /**
     * Codes returned by getRequestType; 6 marks a request kind the agent does not support.
     */
    public static final int REQUEST_TYPE_REMOVE_ALL_RSA_IDENTITIES = 0;
    public static final int REQUEST_TYPE_REMOVE_ALL_IDENTITIES = 1;
    public static final int REQUEST_TYPE_REMOVE_IDENTITY = 2;
    public static final int REQUEST_TYPE_REQUEST_IDENTITIES = 3;
    public static final int REQUEST_TYPE_SIGN_REQUEST = 4;
    public static final int REQUEST_TYPE_ADD_IDENTITY = 5;
    public static final int REQUEST_TYPE_UNSUPPORTED = 6;

    private long mObj;

    public SshAgentPromptRequest() {
        mObj = 0;
    }

    public native void accept();

    public native void decline();

    public native String getKeyFingerprint();

    public native int getRequestType();
}
