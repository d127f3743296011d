/*
 * Keeps one shared ExceptionReporter whose ReporterCallback receives exception and action reports.
 * getInstance stores a reporter built from the given callback when none is stored or a reset was
 * requested. getDefaultInstance returns the stored reporter, or, if none exists, a new
 * Timber-backed one that is not stored but sets resetRequested. The callback constructor clears
 * that flag again.
 */
package com.valmenex.terminal.utils.logging;

public class ExceptionReporter {
    private ReporterCallback reporter;

    public static ExceptionReporter getInstance(ReporterCallback callback) {
        // An existing shared reporter is kept and the new callback ignored unless a reset is
        // pending; getInstance(a) then getInstance(b) returns the reporter for a.
        if (sharedInstance == null || resetRequested) {
            sharedInstance = new ExceptionReporter(callback);
        }
        return sharedInstance;
    }

    // Set once a fallback reporter has been created, so the next getInstance call replaces the shared one.
    private static boolean resetRequested = false;

    public static ExceptionReporter getDefaultInstance() {
        if (sharedInstance != null)
            return sharedInstance;
        else
            return new ExceptionReporter();
    }

    private static ExceptionReporter sharedInstance = null;

    private ExceptionReporter(ReporterCallback reporterCallback) {
        reporter = reporterCallback;
        // Clears any pending reset, so the reporter just built stays shared on later calls.
        resetRequested = false;
    }

    /**
     * Fallback reporter that logs through Timber instead of a supplied callback.
     */
    private ExceptionReporter() {
        reporter = new ReporterCallback() {
            @Override
            public void reportException(Throwable t) {
                timber.log.Timber.e(t);
            }

            @Override
            public void reportExceptionWithMessage(Throwable t, String message) {
                // The message argument is not passed on; only the throwable reaches Timber.
                timber.log.Timber.e(t);
            }

            @Override
            public void reportAction(String category, String action) {
                timber.log.Timber.d("Exception");
                // Category and action are logged at error level, after a fixed debug line.
                timber.log.Timber.e("Action = %s; Label = %s;", category, action);

            }
        };
        resetRequested = true;
    }

    public ReporterCallback getReporter() {
        return reporter;
    }
}
