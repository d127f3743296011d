package logging.core;

import timber.log.Timber;

/**
 * The app's log calls, written through Timber. Each message is a format string; the arguments fill
 * its placeholders.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Timber formats only when args are given, so a literal % needs doubling only in a message
     * that has args.
     */
    public static void v(String message, Object... args) {
        Timber.v(message, args);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void log(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }
}
