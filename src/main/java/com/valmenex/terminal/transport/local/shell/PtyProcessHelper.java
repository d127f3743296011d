package com.valmenex.terminal.transport.local.shell;

import java.io.FileDescriptor;

/**
 * Native pseudo-terminal calls for local processes: start a process on a new pty, size the pty,
 * wait for the process, hang up its process group and close the pty.
 */
public final class PtyProcessHelper {
    static {
        // Loaded when the class is first used, so the native methods are bound before any call.
        System.loadLibrary("termius");
    }

    private PtyProcessHelper() {
    }

    /**
     * Starts command with args as its argument vector (args[0] first) and env as its environment
     * on a new pty; returns the pty's master side and puts the process id in processId[0].
     */
    public static native FileDescriptor createSubprocess(String command, String[] args, String[] env, int[] processId);

    /**
     * Rows and columns set the terminal size; the pixel sizes are passed through as given.
     */
    public static native void setPtyWindowSize(FileDescriptor fd, int rows, int columns, int widthInPixels, int heightInPixels);

    /**
     * Blocks until the process ends; returns its exit status.
     */
    public static native int waitFor(int processId);

    /**
     * Takes the process id, not a group id.
     */
    public static native void hangupProcessGroup(int processId);

    public static native void close(FileDescriptor fd);
}
