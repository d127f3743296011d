package com.valmenex.terminal.utils;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class-helper for work with streams
 *
 */
public final class StreamUtils {
    /**
     * Closes the stream
     *
     * @param stream opened stream
     * @return True if the stream was closed,
     * false if it was null or closing failed
     */
    public static boolean closeStream(InputStream stream) {
        if (stream == null) {
            return false;
        }

        // A failed close is logged and reported, never rethrown, so callers can use this in
        // cleanup paths.
        try {
            stream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        }

    }


    /**
     * Flushes and closes the stream
     *
     * @param stream opened stream
     * @return True if the stream was closed,
     * false if it was null or closing failed
     */
    public static boolean closeStream(OutputStream stream) {
        // Always flushes first, so buffered bytes are written before closing.
        return closeStreamFlushing(stream, true);
    }

    /**
     * Closes the stream, flushing it first if asked; if flushing or closing fails,
     * closing is tried once more
     *
     * @param stream opened stream
     * @param flush boolean param: should we flush or not?
     * @return True if the stream was closed,
     * false if it was null or closing failed
     */
    public static boolean closeStreamFlushing(OutputStream stream, boolean flush) {
        if (stream == null) {
            return false;
        }

        // If flush throws, close still runs in the catch; a flush failure alone still returns true
        // when that close succeeds.
        try {
            if (flush) {
                stream.flush();
            }
            stream.close();
            return true;
        } catch (IOException e) {
            // A second close attempt, reached when flush or the first close failed.
            try {
                stream.close();
                return true;
            } catch (IOException e1) {
                e1.printStackTrace();
                Crashlytics.logException(e1);
                return false;
            }
        }

    }
}
