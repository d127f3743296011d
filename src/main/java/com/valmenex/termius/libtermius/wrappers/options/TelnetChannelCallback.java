package com.valmenex.termius.libtermius.wrappers.options;

/**
 * Receives the events of a telnet channel that TelnetOptions relays from the native client.
 */
public interface TelnetChannelCallback {
    void onConnect();

    /**
     * Carries the channel's raw bytes, not decoded text.
     */
    void onData(byte[] data);

    void onDisconnect();

    void onError(int type, int code, String message);
}
