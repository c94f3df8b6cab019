package com.gallevo.sdk.detection;

/**
 * Finds when one axis of a signal holds still: the samples of the current run stay within 0.5 of
 * the run's first value. A run of at least 2 s is a stable fix, given as the window from its
 * first sample (latestTimestamp) to its last (previousTimestamp), as ThreeAxisEstimator
 * intersects them.
 */
public class AxisFilter {
    private static final double kTolerance = 0.5;
    private static final long kMinStableMillis = 2000L;

    private long runStart = -1;
    private long runEnd = -1;
    private double runValue;

    public void add(long timestamp, double value) {
        if (runStart == -1 || Math.abs(value - runValue) > kTolerance) {
            runStart = timestamp;
            runValue = value;
        }
        runEnd = timestamp;
    }

    /**
     * Null while the current run is shorter than 2 s.
     */
    public GpsHistory getStableFix() {
        if (runStart == -1 || runEnd - runStart < kMinStableMillis) {
            return null;
        }
        GpsHistory window = new GpsHistory();
        window.latestTimestamp = runStart;
        window.previousTimestamp = runEnd;
        return window;
    }
}
