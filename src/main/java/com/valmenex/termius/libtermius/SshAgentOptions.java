/*
 * Pairs an agent key storage with an enable flag; neither has a Java getter.
 */
package com.valmenex.termius.libtermius;

public final class SshAgentOptions {
    private SshAgentStorage storage;
    private boolean enable;

    public SshAgentOptions(SshAgentStorage storage, boolean enable) {
        this.storage = storage;
        this.enable = enable;
    }
}
