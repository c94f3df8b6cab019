/*
 * Replays four recorded streams into subclass handlers in one merged time order. process first
 * takes one point from each iterator. It then repeatedly passes the earliest pending point to its
 * handler, advances that stream and bumps its counter, until all four are exhausted. Subclasses
 * supply the four handlers, and the public counters can be read after process returns.
 */
package com.gallevo.sdk.detection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.utilities.Logger;

public abstract class SensorDataProcessor {
    private static final String TAG = "SensorDataProcessor";

    protected abstract void processGps(@NonNull GPS gps);
    protected abstract void processHighFreqGps(@NonNull HighFreqGps highFreqGps);
    protected abstract void processMotion(Motion motion);
    protected abstract void processTap(@NonNull PhoneScreenTap tap);

    /**
     * A null iterator and an empty one are treated the same.
     */
    private boolean hasData(@Nullable DataPointIterator dataPointIterator) {
        return dataPointIterator != null && dataPointIterator.hasNext();
    }

    /**
     * Reset to zero at the start of every process call, so they describe only the latest run.
     */
    public int motionCount = 0, highFreqGpsCount = 0, gpsCount = 0, tapCount = 0;

    public void process(@NonNull GpsBuffer<GPS> gpsBuffer,
                        @NonNull DataPointIterator<Motion> motionPoints,
                        @NonNull DataPointIterator<PhoneScreenTap> tapIterator,
                        @NonNull GpsBuffer<HighFreqGps> highFreqGpsBuffer) {

        motionCount = highFreqGpsCount = gpsCount = tapCount = 0;
        GPS gps = null;
        // An exhausted stream's time becomes Long.MAX_VALUE, so it loses every comparison while
        // the other streams still have points.
        long gpsTime = Long.MAX_VALUE;
        if(hasData(gpsBuffer)) {
            gps = gpsBuffer.next();
            gpsTime = gps.timestamp;
        }
        Motion Motion = null;
        long MotionTime = Long.MAX_VALUE;
        if(hasData(motionPoints)) {
            Motion = motionPoints.next();
            MotionTime = Motion.timestamp;
        }
        PhoneScreenTap tap = null;
        long tapTime = Long.MAX_VALUE;
        if(hasData(tapIterator)) {
            tap = tapIterator.next();
            tapTime = tap.timestamp;
        }
        HighFreqGps highFreqGps = null;
        long highFreqGpsTime = Long.MAX_VALUE;
        if(hasData(highFreqGpsBuffer)) {
            highFreqGps = highFreqGpsBuffer.next();
            highFreqGpsTime = highFreqGps.timestamp;
        }

        // Merge the four streams in timestamp order.
        while (gps != null
                || Motion != null
                || tap != null
                || highFreqGps != null) {
            // The comparisons are strict, so ties fall through to later branches. If all four
            // pending points have time 100, the order is high-frequency GPS, tap, motion, then
            // GPS.
            if (gpsTime < MotionTime && gpsTime < tapTime && gpsTime < highFreqGpsTime) {
                gpsCount++;
                processGps(gps);
                if(hasData(gpsBuffer)) {
                    gps = gpsBuffer.next();
                    gpsTime = gps.timestamp;
                } else {
                    gps = null;
                    gpsTime = Long.MAX_VALUE;
                }
            } else if (MotionTime < tapTime && MotionTime < highFreqGpsTime) {
                motionCount++;
                processMotion(Motion);
                if(hasData(motionPoints)) {
                    Motion = motionPoints.next();
                    MotionTime = Motion.timestamp;
                } else {
                    Motion = null;
                    MotionTime = Long.MAX_VALUE;
                }
            } else if (tapTime < highFreqGpsTime) {
                tapCount++;
                processTap(tap);
                if(hasData(tapIterator)) {
                    tap = tapIterator.next();
                    tapTime = tap.timestamp;
                } else {
                    tap = null;
                    tapTime = Long.MAX_VALUE;

                }
            } else {
                highFreqGpsCount++;
                processHighFreqGps(highFreqGps);
                if(hasData(highFreqGpsBuffer)) {
                    highFreqGps = highFreqGpsBuffer.next();
                    highFreqGpsTime = highFreqGps.timestamp;
                } else {
                    highFreqGps = null;
                    highFreqGpsTime = Long.MAX_VALUE;
                }
            }
        }

        Logger.d(TAG, "process", "Number of gps, motion, tap and high freq gps points processed: %d, %d, %d and %d resp.",
                gpsCount, motionCount, tapCount, highFreqGpsCount);
    }
}
