/*
 * Native-backed store of agent keys. Each constructor initialises the native side, passing null as
 * the observer when none is given. Keys are added, fetched and removed through native calls, and
 * dispose is the native teardown call.
 */
package com.valmenex.termius.libtermius;

public final class SshAgentStorage {
    private long mObj;

    public SshAgentStorage() {
        init(null);
    }

    public SshAgentStorage(SshAgentStorageObserver observer) {
        init(observer);
    }

    private native void init(SshAgentStorageObserver observer);

    public native boolean addKey(String privateKey, String publicKey, String passphrase);

    public native void dispose();

    public native SshKey getKey(String passphrase);

    public native SshKey[] getKeys();

    public native boolean removeAllKeys();

    public native boolean removeAllKeys(int keyType);

    public native boolean removeKey(String privateKey);
}
