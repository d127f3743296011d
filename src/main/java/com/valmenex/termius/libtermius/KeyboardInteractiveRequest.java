/*
 * Java handle for a pending native keyboard-interactive request, answered with one string array
 * through resolve or ended with cancel.
 */
package com.valmenex.termius.libtermius;

public final class KeyboardInteractiveRequest {
    private long mObj;

    public KeyboardInteractiveRequest() {
        mObj = 0;
    }

    public native void cancel();

    public native String getInstruction();

    public native String getName();

    public native SshPrompt[] getPrompts();

    public native void resolve(String[] result);
}
