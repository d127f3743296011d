/*
 * Holds the agent options handed to the SSH client: an enabled flag and a non-null
 * SshAgentStorage. Both are fixed at construction and read through the IAgentOptions getters. The
 * class is abstract, so callers use a subclass.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.SshAgentStorage;
import com.valmenex.termius.libtermius.SshClient;

import org.jetbrains.annotations.NotNull;

public abstract class AgentOptions implements SshClient.IAgentOptions {

    public AgentOptions(boolean isEnabled, @NotNull SshAgentStorage sshAgentStorage) {
        this.isEnabled = isEnabled;
        this.sshAgentStorage = sshAgentStorage;
    }

    @NotNull
    @Override
    public SshAgentStorage getStorage() {
        return sshAgentStorage;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @NotNull
    private final SshAgentStorage sshAgentStorage;
    private final boolean isEnabled;
}
