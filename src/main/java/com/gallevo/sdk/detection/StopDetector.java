/*
 * start arms the detector at a given time, processGps moves the latest time and the latest moving
 * time forward from accurate fixes, isStopped compares the two, and stop disarms it.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.GPS;

/**
 * Tells when the vehicle has stopped: no accurate fix faster than 1 m/s for 120 s.
 */
public class StopDetector {
    private static final double kMovingSpeed = 1.0;
    private static final long kStopMillis = 120000L;
    private static final int kMaxAccuracy = 65;

    private long lastMovementTimestamp = -1;
    private long lastTimestamp = -1;

    public void start(long timestamp) {
        lastMovementTimestamp = timestamp;
        lastTimestamp = timestamp;
    }

    public void processGps(GPS gps) {
        // Fixes that arrive while the detector is disarmed, or with an accuracy above 65, are
        // ignored.
        if (lastMovementTimestamp == -1 || gps.horizontalAccuracy > kMaxAccuracy) {
            return;
        }
        // max keeps out-of-order fixes from moving either time back.
        lastTimestamp = Math.max(lastTimestamp, gps.timestamp);
        if (gps.estimatedSpeed >= kMovingSpeed) {
            lastMovementTimestamp = Math.max(lastMovementTimestamp, gps.timestamp);
        }
    }

    public boolean isStopped() {
        // For example, movement at 10000 followed by slow fixes up to 130000 gives a gap of
        // 120000, which counts as stopped.
        return lastMovementTimestamp != -1 && lastTimestamp - lastMovementTimestamp >= kStopMillis;
    }

    public void stop() {
        lastMovementTimestamp = -1;
        lastTimestamp = -1;
    }
}
