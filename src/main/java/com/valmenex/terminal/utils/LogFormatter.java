package com.valmenex.terminal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats log lines with a timestamp
 *
 */
public class LogFormatter {

    /**
     * Log formatter for concatenation all log fields in one message
     *
     * @param logMessages string collection packed into StringBuilder of log messages
     * @param tag         Tag that will be concatenated with message
     * @param logMsg      Message to log
     */
    public static void appendLogLine(final StringBuilder logMessages, final String tag, final String logMsg) {
        // A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe; the
        // pattern has no year, e.g. "03-14 09:26:53.589".
        String current = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
        // Each entry ends with a newline, so one builder gathers many lines.
        logMessages.append(String.format("%s; TAG: %s;   Message: %s; \n", current, tag, logMsg));
    }
}
