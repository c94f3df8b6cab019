/*
 * Keeps one shared ReportToken and exposes a static report method that takes a description.
 */
package com.gallevo.sdk.utilities;

public class ErrorReporter {
    private static final ReportToken token = new ReportToken();

    public static void report(String description) {
        RuntimeException exception = new RuntimeException(description);
    }
}
