package com.valmenex.termius.libtermius.shadows;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.valmenex.terminal.transport.local.shell.PtyProcessHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native library's pseudo-terminal calls behind PtyProcessHelper (libtermius,
 * not available here): the pty comes from the C library through JNA, and the process is started
 * by ProcessBuilder through util-linux's setsid -c, which makes the pty its controlling terminal.
 */
@Implements(value = PtyProcessHelper.class, isInAndroidSdk = false)
public class ShadowPtyProcessHelper {
    private static final int O_RDWR_NOCTTY = 0x102;
    private static final long TIOCSWINSZ = 0x5414;
    private static final int SIGHUP = 1;
    private static final Map<Integer, Process> processes = new ConcurrentHashMap<>();

    interface C extends Library {
        C LIB = Native.load("c", C.class);

        int posix_openpt(int flags);

        int grantpt(int fd);

        int unlockpt(int fd);

        String ptsname(int fd);

        int ioctl(int fd, NativeLong request, short[] winsize);

        int kill(int pid, int signal);
    }

    @Implementation
    protected static FileDescriptor createSubprocess(String command, String[] args, String[] env, int[] processId) throws IOException {
        int master = C.LIB.posix_openpt(O_RDWR_NOCTTY);
        if (master < 0 || C.LIB.grantpt(master) != 0 || C.LIB.unlockpt(master) != 0) {
            throw new IOException("no pty");
        }
        File slave = new File(C.LIB.ptsname(master));
        String[] argv = Arrays.copyOf(new String[]{"setsid", "-c", command}, args.length + 2);
        System.arraycopy(args, 1, argv, 3, args.length - 1);
        ProcessBuilder builder = new ProcessBuilder(argv).redirectInput(slave).redirectOutput(slave).redirectError(slave);
        builder.environment().clear();
        for (String entry : env) {
            int equals = entry.indexOf('=');
            builder.environment().put(entry.substring(0, equals), entry.substring(equals + 1));
        }
        Process process = builder.start();
        processId[0] = (int) process.pid();
        processes.put(processId[0], process);
        FileDescriptor descriptor = new FileDescriptor();
        try {
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            fd.setInt(descriptor, master);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        return descriptor;
    }

    @Implementation
    protected static void setPtyWindowSize(FileDescriptor fd, int rows, int columns, int widthInPixels, int heightInPixels) throws ReflectiveOperationException {
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        C.LIB.ioctl(field.getInt(fd), new NativeLong(TIOCSWINSZ),
                new short[]{(short) rows, (short) columns, (short) widthInPixels, (short) heightInPixels});
    }

    @Implementation
    protected static int waitFor(int processId) {
        Process process = processes.get(processId);
        try {
            return process == null ? -1 : process.waitFor();
        } catch (InterruptedException e) {
            return -1;
        } finally {
            processes.remove(processId);
        }
    }

    @Implementation
    protected static void hangupProcessGroup(int processId) {
        // A process id of 0 would make it the caller's own group, the test run's.
        if (processId > 0) {
            C.LIB.kill(-processId, SIGHUP);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws IOException {
        new FileOutputStream(fd).close();
    }
}
