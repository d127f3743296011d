package com.valmenex.termius.libtermius.shadows;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the native SSH core's event loop (libtermius): every callback into the Java
 * objects runs on one thread, in the order it was posted, while connecting, channel set-up and
 * SFTP requests, which block, run on worker threads.
 */
final class NativeLoop {
    static final long TIMEOUT_MILLIS = 30_000;

    private static ExecutorService loop;
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(daemon("libtermius-worker"));

    private NativeLoop() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    static synchronized void start() {
        if (loop == null || loop.isShutdown()) {
            loop = Executors.newSingleThreadExecutor(daemon("libtermius-loop"));
        }
    }

    static synchronized void stop() {
        if (loop != null) {
            loop.shutdown();
        }
    }

    /** Runs a callback on the loop thread; the loop starts on first use if nothing started it. */
    static synchronized void post(Runnable callback) {
        start();
        loop.execute(callback);
    }

    static void work(Runnable task) {
        WORKERS.execute(task);
    }

    /** Reads a field that the native side reads (PtyOptions, SshAgentOptions). */
    static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
