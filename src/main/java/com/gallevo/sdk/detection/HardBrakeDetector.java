/*
 * HardBrakeDetector finds hard brakes as GPS fixes arrive. previous holds the last accepted fix,
 * and each new fix forms a pair with it. brakeStart and brakeEnd mark a run of braking pairs that
 * is still open, and finishBrake stores that run as an event and closes it. A non-braking pair, a
 * gap that is too long or a tick closes the run. For example, 20 m/s then 16 m/s one second later
 * gives 4.0 m/s², which opens a run. A next fix two seconds later at 14 m/s gives 1.0 m/s², so one
 * event spanning the first two fixes is stored with a maximum of 4.0.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SensorDataStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "sdk_hard_brake_v1": a hard brake is a drop of the estimated GPS speed at 3.13 m/s² (7 mph per
 * second) or more between two fixes at most 5 s apart. Consecutive braking pairs make one event,
 * from the first fix to the last.
 */
public class HardBrakeDetector extends EventListener {
    private static final String DETECTOR_ID = "sdk_hard_brake_v1";
    private static final double kDecelerationThreshold = 3.13;
    private static final long kMaxGapMillis = 5000L;

    private GPS previous;
    private GPS brakeStart;
    private GPS brakeEnd;
    private double maxDeceleration;

    public HardBrakeDetector(DataStore dataStore, long timestamp, boolean prod) {
        super(dataStore, timestamp, prod);
    }

    public static boolean isEnabled(SensorDataStore store) {
        return store.hasGps() && store.hasSpeedEstimates();
    }

    @Override
    public void onGps(GPS gps) {
        // Fixes older than the timestamp field are skipped and do not become previous.
        if (gps.timestamp < timestamp) {
            return;
        }
        GPS last = previous;
        previous = gps;
        // A first fix, a fix with a repeated or earlier timestamp, or a gap over 5 s closes any
        // open run without measuring a pair. This also keeps the division below away from a zero
        // or negative interval.
        if (last == null || gps.timestamp <= last.timestamp || gps.timestamp - last.timestamp > kMaxGapMillis) {
            finishBrake();
            return;
        }
        // Positive values mean the speed dropped; the interval is converted from milliseconds to
        // seconds.
        double deceleration = (last.estimatedSpeed - gps.estimatedSpeed)
                / ((gps.timestamp - last.timestamp) / 1000.0);
        if (deceleration >= kDecelerationThreshold) {
            // The peak is reset only when a run opens, so it tracks the largest pair within a
            // single run.
            if (brakeStart == null) {
                brakeStart = last;
                maxDeceleration = 0;
            }
            brakeEnd = gps;
            maxDeceleration = Math.max(maxDeceleration, deceleration);
        } else {
            finishBrake();
        }
    }

    private void finishBrake() {
        // This returns without doing anything when no run is open, so callers may call it on every
        // break.
        if (brakeStart == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("max_deceleration_mps2", maxDeceleration);
            data.put("start_speed_mps", brakeStart.estimatedSpeed);
            data.put("end_speed_mps", brakeEnd.estimatedSpeed);
        } catch (JSONException e) {
        }
        // The event runs from the fix before the first braking pair to the last fix of the last
        // pair.
        storeEvent(new Event.Builder(EventType.HardBrake, DETECTOR_ID, brakeStart.timestamp, enabled)
                .setTimestampEnd(brakeEnd.timestamp)
                .setStartLocation(brakeStart.latitude, brakeStart.longitude)
                .setEndLocation(brakeEnd.latitude, brakeEnd.longitude)
                .setData(data.toString())
                .build());
        // previous is left as it is, so the fix that closed the run can still start the next one.
        brakeStart = null;
        brakeEnd = null;
    }

    @Override
    public void onMotion(Motion motion) {
    }

    @Override
    public void onTick(long timestamp) {
        // A tick closes a run even when no further fix arrives.
        finishBrake();
    }
}
