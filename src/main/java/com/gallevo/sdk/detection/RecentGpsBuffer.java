/*
 * Keeps up to 300 recent GPS fixes alongside the speed tracking inherited from SpeedWindowTracker,
 * which gets the time window and a minimum of 5 samples. addSample feeds both under one lock, and
 * getRecentGps returns a reversed snapshot of the stored fixes.
 */
package com.gallevo.sdk.detection;

import androidx.annotation.NonNull;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.SpeedWindowTracker;
import com.gallevo.sdk.utilities.TimedPointBuffer;

import java.util.List;

public class RecentGpsBuffer extends SpeedWindowTracker{
    private static final int GPS_SPEED_MIN_SAMPLE_COUNT = 5;
    private static final int GPS_BUFFER_MAX_SIZE = 300;

    private TimedPointBuffer<GPS> buffer;
    public RecentGpsBuffer(long timeWindowInSeconds) {
        super(timeWindowInSeconds, GPS_SPEED_MIN_SAMPLE_COUNT);
        buffer = new TimedPointBuffer<GPS>(GPS_BUFFER_MAX_SIZE, GPS.class);
    }

    @Override
    synchronized public void addSample(@NonNull GPS point) {
        buffer.addPoint(point);
        super.addSample(point);
    }

    public List<GPS> getRecentGps(){
        return buffer.reversedSnapshot();
    }
}
