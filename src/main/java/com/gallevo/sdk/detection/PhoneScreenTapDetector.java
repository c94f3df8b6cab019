/*
 * Groups screen taps made while the device is moving into tap sessions, and stores one PhoneTap
 * event for each session that lasts at least kMinimumDuration. The GPS, motion, tap and time
 * callbacks share the session state held in tapStartTime, lastTapTime, lowSpeedSince and
 * lastSpeed. Each callback checks whether the open session has timed out and, if it has, closes it
 * through endTapSession. onGpsPoint also tracks speed and position. The tracker's latest point is
 * frozen while a session is open, so it marks where the session began.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.provider.Settings;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;

public class PhoneScreenTapDetector extends SensorEventSorter {

    private final static String TAG = "PhoneScreenTapDetector";

    /**
     * latest is updated only while no session is open, so during a session it holds the start
     * location; previous always holds the most recent GPS point.
     */
    private GpsHistory locationTracker = new GpsHistory();

    private Long tapStartTime;
    private Long lastTapTime;
    private GPS lastLocation;
    private Long lowSpeedSince;

    /**
     * Stays at -1 until the first GPS point arrives, so taps before any GPS cannot start a session
     * unless a low-speed stretch is open.
     */
    private double lastSpeed = -1;

    private static final long kTapInterval = 10000; // To mark end of a single K tap
    private static final long kLowSpeedTimeout = 15000; // Ignore far apart taps happening at a low speed
    private static final long kMinimumDuration = 3000;  // Report if session last at least 3 seconds

    protected PhoneScreenTapDetector(DataStore dataStore, long configVersion, boolean enabled) {
        super(dataStore, configVersion, enabled);
    }

    public static boolean isSupportedOnDevice(Context context) {
        if( DeviceUtils.isAndroidMOrLater()) {
            // Permission needs to be checked dynamically from SDK_VERSION "M" onards
            if (!Settings.canDrawOverlays(context)) {
                Logger.logError(TAG, "isSupportedOnDevice", "No permission to draw overlay on device above API 22");
                return false;
            }
        } else {
            // Permission needs to be queried from Install time below SDK_VERSION "M".
            if (!DeviceUtils.hasPermission(context, "android.permission.SYSTEM_ALERT_WINDOW")) {
                Logger.logError(TAG, "isSupportedOnDevice", "No permission to draw overlay on device below API 23");
                return false;
            }
        }
        return true;
    }

    public static boolean hasPhoneTapEvent(Context context, SdkConfig config) {
        for (EnabledEventDetector detector : DetectorSelector.selectDetectors(context, config)) {
            if ("sdk_phone_tap_v1".equals(detector.eventDetectorId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when no session is open; otherwise, with the last tap at 20000 and now at
     * 30001, the gap of 10001 exceeds kTapInterval and the session counts as timed out.
     */
    private boolean isSessionTimedOut(long now) {
        if (lastTapTime == null) {
            return false;
        }
        // Did we have a series of K taps?
        if (now - lastTapTime > kTapInterval) {
            return true;
        }
        // Did taps happen at a low speed?
        if (lowSpeedSince != null && now - lowSpeedSince > kLowSpeedTimeout) {
            return true;
        }
        return false;
    }

    private void endTapSession(long now) {
        if (lowSpeedSince != null) {
            // A session that ends during slow movement is cut off at the moment the speed dropped;
            // with taps from 0 to 4000 and low speed since 3000, the end is 3000, and the duration
            // of 3000 meets kMinimumDuration, so the event is stored.
            now = Math.min(lowSpeedSince, now);
        }
        if (now - tapStartTime >= kMinimumDuration) {
            Event event = new Event.Builder(EventType.PhoneTap, "sdk_phone_tap_v1",
                    tapStartTime, enabled)
                    .setTimestampEnd(now)
                    .setStartLocation(locationTracker.latest.latitude, locationTracker.latest.longitude)
                    .setEndLocation(lastLocation.latitude, lastLocation.longitude)
                    .build();
            storeEvent(event);
        }
        // Clearing all three values makes the next qualifying tap open a new session; re-seeding
        // the tracker with the last GPS point makes the next session start from a current
        // location.
        tapStartTime = null;
        lastTapTime = null;
        lowSpeedSince = null;
        locationTracker.update(locationTracker.previous);
    }

    @Override
    public void onTimeReached(long timestamp) {
        if (tapStartTime != null && timestamp >= tapStartTime) {
            // The end is clamped to the last tap, so a session never extends past its final tap.
            endTapSession((timestamp > lastTapTime) ? lastTapTime : timestamp);
        }
    }

    @Override
    public void onGpsPoint(GPS gps) {
        if (tapStartTime == null) {
            locationTracker.update(gps);
        }
        if (tapStartTime != null) {
            // A speed below 5 opens a low-speed stretch or continues one; lowSpeedSince keeps its
            // first value until the speed rises again.
            if (gps.estimatedSpeed < 5) {
                // If speed drops below threshold, record timestamp
                lowSpeedSince = (lowSpeedSince == null) ? gps.timestamp : lowSpeedSince;
            } else {
                lowSpeedSince = null;
            }
            if (isSessionTimedOut(gps.timestamp)) {
                endTapSession(lastTapTime);
            }
        }
        lastSpeed = gps.estimatedSpeed;
        // These run whether or not a session is open, so previous and lastSpeed always reflect the
        // latest fix.
        locationTracker.previousTimestamp = gps.timestamp;
        locationTracker.previous = gps;
    }

    @Override
    public void onMotionPoint(Motion motion) {
        if (tapStartTime != null) {
            if (isSessionTimedOut(motion.timestamp)) {
                endTapSession(lastTapTime);
            }
        }
    }

    @Override
    public void onTapPoint(PhoneScreenTap tap) {
        if (tapStartTime != null) {
            if (isSessionTimedOut(tap.timestamp)) {
                endTapSession(lastTapTime);
            }
        }

        // A tap opens or extends a session only if the last GPS speed was above 5 or a low-speed
        // stretch is open; any other tap is ignored.
        if (lastSpeed > 5 || lowSpeedSince != null) {
            tapStartTime = (tapStartTime == null) ? tap.timestamp : tapStartTime;
            lastTapTime = tap.timestamp;
            // The GPS point at the latest tap becomes the session's end location.
            lastLocation = locationTracker.previous;
        }
    }
}
