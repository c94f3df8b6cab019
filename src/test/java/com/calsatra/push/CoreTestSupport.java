package com.calsatra.push;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;

import com.calsatra.push.global.LocationHandler;

import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.BackendState;

/**
 * What the core's tests share: the backend stand-in with this device registered, shaking the
 * phone, and waiting for the answers that come back on the main looper.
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
        Smart24.setEmergencyActive(false);
        Smart24.setLocationActive(true);
    }

    static BackendState.Tracker tracker(BackendServer backend) {
        return backend.state.tracker(AppPrefs.getInstance().getString("tracker_id", ""));
    }

    /**
     * Gives the phone an accelerometer. ShakeDetector keeps the answer of an earlier start without
     * one in a static, so it is cleared, as in a new process.
     */
    static Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors()).addSensor(accelerometer);
        ReflectionHelpers.setStaticField(ShakeDetector.class, "supported", null);
        return accelerometer;
    }

    /** Shakes the phone hard, then stops ShakeDetector and clears its answer for later tests. */
    static void shake(Sensor accelerometer) {
        for (int i = 0; i < 6; i++) {
            float value = i % 2 == 0 ? 20f : 0f;
            Shadows.shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{value, value, value}).build());
        }
        ShakeDetector.stop();
        ReflectionHelpers.setStaticField(ShakeDetector.class, "supported", null);
    }

    private static SensorManager sensors() {
        return (SensorManager) Smart24.getAppContext().getSystemService(Context.SENSOR_SERVICE);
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
