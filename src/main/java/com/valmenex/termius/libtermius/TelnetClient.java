package com.valmenex.termius.libtermius;

import java.util.Map;

/**
 * Native telnet client; init binds mObj and dispose releases it. Events of the connection come
 * back through the ITelnetOptions given to connect.
 */
public final class TelnetClient {
    public interface ITelnetOptions {
        String getUsername();

        String getPassword();

        String getHost();

        int getPort();

        Map<String, String> getEnvironmentVariables();

        PtyOptions getPtyOptions();

        /**
         * Whether typed input is echoed by the client rather than by the server.
         */
        boolean getLocalEcho();

        /**
         * Returns an AddressType value.
         */
        int getAddressType();

        void onConnect();

        void onData(byte[] data);

        void onDisconnect();

        /**
         * type is an Error value.
         */
        void onError(int type, int code, String message);
    }

    /**
     * The native object pointer that init sets. JNI finds fields by name, so keep this name.
     */
    private long mObj;

    public TelnetClient() {
        // Each instance gets its native object at construction; release it with dispose.
        init();
    }

    private native void init();

    public native void connect(ITelnetOptions options);

    /**
     * Sends raw bytes to the remote side.
     */
    public native void sendData(byte[] data);

    public native void sendSize(int cols, int rows);

    public native void close();

    public native void dispose();
}
