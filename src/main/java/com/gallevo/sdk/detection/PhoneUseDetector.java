/*
 * Watches gyroscope motion while the last GPS fix is fast enough, groups fast rotations into
 * sessions split by pauses, and stores one PhoneUse event for each session that is long enough.
 * onGps only keeps the latest fix, onMotion opens, extends or closes a session, onTick closes one
 * when no rotation arrives, and finishSession stores the event and resets.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SensorDataStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "sdk_phoneuse_v1": the phone is handled while the car moves faster than 5 m/s when the
 * gyroscope turns faster than 1 rad/s; handling that goes on, with pauses under 10 s, for at
 * least 3 s makes one event.
 */
public class PhoneUseDetector extends EventListener {
    private static final String DETECTOR_ID = "sdk_phoneuse_v1";
    private static final double kMinSpeed = 5.0;
    private static final double kRotationThreshold = 1.0;
    private static final long kMaxPauseMillis = 10000L;
    private static final long kMinDurationMillis = 3000L;

    private GPS lastGps;
    private GPS startGps;
    /**
     * -1 in both means no session is open; sessionEnd is the time of the latest fast rotation.
     */
    private long sessionStart = -1;
    private long sessionEnd = -1;

    public PhoneUseDetector(long timestamp, DataStore dataStore, boolean prod) {
        super(dataStore, timestamp, prod);
    }

    public static boolean isEnabled(SensorDataStore store) {
        return store.hasGps();
    }

    @Override
    public void onGps(GPS gps) {
        lastGps = gps;
    }

    @Override
    public void onMotion(Motion motion) {
        if (motion.timestamp < timestamp || lastGps == null || lastGps.estimatedSpeed <= kMinSpeed) {
            return;
        }
        // The rotation rate is the length of the gyroscope vector: (0.8, 0.8, 0) gives about 1.13
        // and counts, while (0.6, 0.6, 0) gives about 0.85 and does not.
        double rotation = Math.sqrt(motion.gyroscopeX * motion.gyroscopeX
                + motion.gyroscopeY * motion.gyroscopeY + motion.gyroscopeZ * motion.gyroscopeZ);
        if (rotation <= kRotationThreshold) {
            return;
        }
        // A gap over 10 s closes the old session before this rotation opens a new one: hits at 0,
        // 2000 and 3500, then one at 15000, store a 3500 ms event and start again at 15000.
        if (sessionStart != -1 && motion.timestamp - sessionEnd > kMaxPauseMillis) {
            finishSession();
        }
        if (sessionStart == -1) {
            sessionStart = motion.timestamp;
            startGps = lastGps;
        }
        sessionEnd = motion.timestamp;
    }

    private void finishSession() {
        if (sessionStart != -1 && sessionEnd - sessionStart >= kMinDurationMillis) {
            JSONObject data = new JSONObject();
            try {
                data.put("duration_ms", sessionEnd - sessionStart);
            } catch (JSONException e) {
            }
            // The start location is the fix seen at the first rotation; the end location is the
            // latest fix at closing time.
            storeEvent(new Event.Builder(EventType.PhoneUse, DETECTOR_ID, sessionStart, enabled)
                    .setTimestampEnd(sessionEnd)
                    .setStartLocation(startGps.latitude, startGps.longitude)
                    .setEndLocation(lastGps.latitude, lastGps.longitude)
                    .setData(data.toString())
                    .build());
        }
        // The reset runs even when the session is too short, so sessions under 3 s are dropped.
        sessionStart = -1;
        sessionEnd = -1;
    }

    @Override
    public void onTick(long timestamp) {
        if (sessionStart != -1 && timestamp - sessionEnd > kMaxPauseMillis) {
            finishSession();
        }
    }
}
