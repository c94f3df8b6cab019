package com.calsatra.push;

import android.location.Location;

import com.calsatra.push.global.LocationHandler;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.BackendState;

/**
 * What the core's tests share: the backend stand-in with this device registered, and waiting for
 * the answers that come back on the main looper.
 */
final class CoreTestSupport {
    private CoreTestSupport() {
    }

    /** Starts the backend on a free port with this device registered, and points the app at it. */
    static BackendServer startBackend() throws IOException {
        BackendServer backend = ScreensSupport.startBackend();
        BackendState.Tracker tracker = backend.state.register("worker@example.com", "device-1");
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putBoolean("registered", true);
        prefs.putString("tracker_id", tracker.trackerId);
        prefs.putString("email", "worker@example.com");
        prefs.putString("T24SMART24DEVICEID", "device-1");
        return backend;
    }

    /** Tracking on, no shake emergency under way, and the device's last fix (null for none). */
    static void setTracking(Location lastLocation) {
        LocationHandler.lastLocation = lastLocation;
        Smart24.setEmergencyShakeActive(false);
        Smart24.setLocationActive(true);
    }

    static BackendState.Tracker tracker(BackendServer backend) {
        return backend.state.tracker(AppPrefs.getInstance().getString("tracker_id", ""));
    }

    /** Runs the main looper until the condition holds (or about five seconds pass). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}
