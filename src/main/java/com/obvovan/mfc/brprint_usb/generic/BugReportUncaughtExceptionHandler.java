package com.obvovan.mfc.brprint_usb.generic;

/**
 * Records an uncaught exception as a bug report, then hands it to the handler that was in place
 * before.
 */
public class BugReportUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public BugReportUncaughtExceptionHandler(final Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        try {
            BugReportSingletonWriter.save(thread, throwable);
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
