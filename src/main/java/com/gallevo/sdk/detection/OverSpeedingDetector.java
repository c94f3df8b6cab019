/*
 * Detects stretches of driving whose estimated GPS speed stays above a fixed limit and stores each
 * one as an OverSpeeding event. On every tick it queries GPS from the detector's start timestamp,
 * turns it into speed estimates with SpeedStats, and feeds consecutive pairs (later, earlier) to
 * updateSegment. A segment opens at the earlier point of the first fast pair, collects speeds, and
 * closes when speed falls, when the gap between points exceeds 60 s, or at the end of the tick.
 * finishSegment emits an event only when the closed segment lasts more than 15 s.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SensorDataStore;
import com.gallevo.sdk.utilities.EstimatedGps;
import com.gallevo.sdk.utilities.SpeedStats;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple speeding detection. Based on GPS speed. Detects segments of speed above the speed limit.
 */
public class OverSpeedingDetector extends EventListener {
    private static final String OVERSPEEDING_DETECTOR_VERSION = "sdk_speeding_v1";
    /**
     * Milliseconds; a segment must last strictly longer than this to produce an event.
     */
    private static final long kSpeedViolationDurationThreshold = 15000L;
    /**
     * Milliseconds between consecutive estimates above which the current segment is closed.
     */
    private static final long kMaxAllowedGapInGpsPoints = 60000L;
    /**
     * Meters per second; multiplied by the conversion factor below this is the 75.0 mph reported
     * as the speed limit.
     */
    private static final double kSpeedViolationThreshold = 33.52083333333333;
    private static final double kMetersPerSecondToMph = 2.237414543194531;

    /**
     * Open run of fast points; both times are in the estimates' milliseconds, and endTime stays -1
     * until the run is closed.
     */
    private static class SpeedSegment {
        public long startTime = -1;
        public long endTime = -1;
        public EstimatedGps startLocation;
        public EstimatedGps endLocation;
        ArrayList<Double> speeds = new ArrayList<>();
    }

    private SpeedSegment currentSegment;

    public OverSpeedingDetector(DataStore store, long timestamp, boolean hasVehicleId) {
        super(store, timestamp, hasVehicleId);
    }

    private void finishSegment() {
        // A segment still lacking an end time or end location fails this check and is left
        // unchanged.
        final boolean isValid =
                currentSegment != null && currentSegment.startTime > 0 && currentSegment.endTime > 0 &&
                        currentSegment.startLocation != null &&
                        currentSegment.endLocation != null &&
                        !currentSegment.speeds.isEmpty();
        if (isValid) {
            if (currentSegment != null &&
                    (currentSegment.endTime - currentSegment.startTime) > kSpeedViolationDurationThreshold) {
                // Example: speeds [35, 36, 34] m/s give an average of 35 m/s, about 78.3 mph, and
                // a maximum of 36 m/s, about 80.5 mph.
                double avgSpeed = SdkHelper.average(currentSegment.speeds);
                double maxSpeed = Collections.max(currentSegment.speeds);

                JSONObject data = new JSONObject();
                try {
                    data.put("user_speed_mph", avgSpeed * kMetersPerSecondToMph);
                    data.put("max_user_speed_mph", maxSpeed * kMetersPerSecondToMph);
                    data.put("speed_limit_mph", 75.0);
                } catch (JSONException e) {
                }

                Event event =
                        (new Event.Builder(EventType.OverSpeeding,
                                                      OVERSPEEDING_DETECTOR_VERSION,
                                                      currentSegment.startTime,
                                                      enabled)
                                 .setTimestampEnd(currentSegment.endTime)
                                 .setStartLocation(currentSegment.startLocation.latitude,
                                                   currentSegment.startLocation.longitude)
                                 .setEndLocation(currentSegment.endLocation.latitude,
                                                 currentSegment.endLocation.longitude)
                                 .setData(data.toString()))
                                .build();
                storeEvent(event);
            }

            // Cleared whether or not an event was stored, so a short run is discarded.
            currentSegment = null;
        }
    }

    // function to add drive pairs to ths speeding segments
    private void updateSegment(EstimatedGps loc1, EstimatedGps loc2) {
        // loc1 is the later point and loc2 the earlier one, so the gap is non-negative for ordered
        // input.
        long timeGap = loc1.timestamp - loc2.timestamp;
        if (timeGap > kMaxAllowedGapInGpsPoints) {
            // we just call this segment invalid/complete.
            if (currentSegment != null) {
                currentSegment.endTime = loc2.timestamp;
                currentSegment.endLocation = loc2;
            }
            finishSegment();
        } else if (loc1.estimatedSpeed > kSpeedViolationThreshold) {
            // Example: estimates at 0, 5000, 10000, 20000 and 25000 ms with speeds 30, 35, 36, 34
            // and 20 m/s open a segment at 0, collect 35, 36 and 34, close at 20000 when 20
            // arrives, and emit a 20 s event.
            if (currentSegment == null) {
                currentSegment = new SpeedSegment();
                currentSegment.startTime = loc2.timestamp;
                currentSegment.endTime = -1;
                currentSegment.startLocation = loc2;
            }

            currentSegment.speeds.add(loc1.estimatedSpeed);
        } else {
            if (currentSegment != null) {
                currentSegment.endTime = loc2.timestamp;
                currentSegment.endLocation = loc2;
                finishSegment();
            }
        }
    }

    /**
     * Detection needs both raw GPS and speed estimates in the store.
     */
    public static boolean isUsable(SensorDataStore store) {
        return store.hasGps() && store.hasSpeedEstimates();
    }

    @Override
    public void onGps(GPS gps) {}

    @Override
    public void onMotion(Motion motion) {}

    @Override
    public void onTick(long timestamp) {
        // The query always starts at the detector's own timestamp, not at the previous tick.
        ArrayList<GPS> gps = this.dataStore.queryGps(this.timestamp, timestamp, -1, 65);
        ArrayList<EstimatedGps> speedEstimationData = (ArrayList) (new SpeedStats(gps)).getEstimates();
        if (!speedEstimationData.isEmpty()) {
            for (int i = 1; i < speedEstimationData.size(); i++) {
                EstimatedGps loc1 = speedEstimationData.get(i);
                EstimatedGps loc2 = speedEstimationData.get(i - 1);

                updateSegment(loc1, loc2);
            }

            // imaging only one location at the very end.
            EstimatedGps endLoc = speedEstimationData.get(speedEstimationData.size() - 1);
            // Pairing the last point with itself gives a zero gap, so a fast final point still
            // adds its speed and a slow one closes the segment.
            updateSegment(endLoc, endLoc);
            // Any segment still open is closed at the last point, so no segment carries over to
            // the next tick.
            if (currentSegment != null) {
                currentSegment.endTime = endLoc.timestamp;
                currentSegment.endLocation = endLoc;
            }
            finishSegment();
        }
    }
}
