/*
 * Keeps a single shake detector in static state. isSupported() stores the Context and caches
 * whether an accelerometer exists; start() registers a listener on the first accelerometer, and
 * stop() unregisters it. The listener counts large jumps in the summed x+y+z acceleration that
 * come less than 200 ms apart. It calls the ProgressListener once six of them fall within 400 ms
 * of the first, then starts counting again. isSupported() must first be called with a non-null
 * Context, because start() reads the stored context.
 */
package com.calsatra.push;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * Detects shaking of the device from accelerometer readings.
 */
public class ShakeDetector {
    private static Sensor sensor;

    static private SensorManager sensorManager;
    static private boolean registered;
    static private Context context;
    /**
     * Cached on the first isSupported() call; later calls return it without asking the
     * SensorManager again, even when given another Context.
     */
    private static Boolean supported;
    private static int shakeCount;
    private static long firstShakeTime;
    private static long lastShakeTime;
    private static ProgressListener shakeCallback = null;

    public static boolean isSupported(Context context) {
        ShakeDetector.context = context;
        if (supported == null) {
            if (context != null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                supported = new Boolean(sensorManager.getSensorList(
                        Sensor.TYPE_ACCELEROMETER).size() > 0);
            } else {
                supported = Boolean.valueOf(false);
            }
        }
        return supported;
    }

    public static void start(final ProgressListener callback) {
        // Uses the Context stored by isSupported() and throws if none was stored. With no
        // accelerometer, nothing is registered and the callback is not kept.
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager
                .getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            sensor = sensors.get(0);
            registered = sensorManager.registerListener(shakeListener, sensor,
                    SensorManager.SENSOR_DELAY_GAME);
            shakeCallback = callback;
        }
    }

    public static void startWithOptions(ProgressListener callback, final float accelerationThreshold,
            final int interval) {
        start(callback); // the threshold and interval are not used
    }

    private static SensorEventListener shakeListener = new SensorEventListener() {
        private long spareLong1 = 0;
        private long spareLong2 = 0;
        private long spareLong3 = 0;
        private long spareLong4 = 0;

        float x = 0;
        float y = 0;
        float z = 0;

        float oldX = 0;
        float oldY = 0;
        float oldZ = 0;

        float deviation = 0;

        // Also zeroes the previous reading, so the next event is compared with 0 and its deviation
        // is the whole x+y+z sum.
        private void resetShake() {
            firstShakeTime = 0;
            shakeCount = 0;
            lastShakeTime = 0;

            oldX = 0;
            oldY = 0;
            oldZ = 0;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            // Only the sum of the axes is compared, so opposite changes on two axes cancel out.
            // Example right after a reset: a reading of (9.8, 10, 6) sums to 25.8, which is above
            // 24, so it counts.
            deviation = Math.abs(x + y + z - oldX - oldY - oldZ);
            // Readings at or below 24 leave all state unchanged.
            if (deviation > 24) { // acceleration
                long currentTimeMillis = System.currentTimeMillis();
                if (firstShakeTime == 0) {
                    firstShakeTime = currentTimeMillis;
                    lastShakeTime = currentTimeMillis;
                }
                // A gap of 200 ms or more since the last counted shake resets everything, and this
                // reading is not counted. The first shake after a reset always passes, because
                // lastShakeTime was just set to now.
                if (currentTimeMillis - lastShakeTime < 200) {
                    lastShakeTime = currentTimeMillis;
                    shakeCount++;

                    oldX = x;
                    oldY = y;
                    oldZ = z;
                    // Example: counted shakes at 0, 60, 120, 180, 240 and 300 ms reach six at 300
                    // ms, under 400 ms from the first, so the callback fires with the last
                    // deviation and counting restarts. If the sixth comes at 450 ms, nothing fires
                    // until a gap of 200 ms or more resets the count.
                    if (shakeCount >= 6
                            && currentTimeMillis - firstShakeTime < 400) {
                        shakeCallback.onProgress(deviation);
                        resetShake();
                    }
                } else {
                    resetShake();
                }
            }

        }
    };

    public static void stop() {
        // Any exception from unregistering is ignored; the listener object stays available for a
        // later start().
        registered = false;
        try {
            if (sensorManager != null && shakeListener != null) {
                sensorManager.unregisterListener(shakeListener);
            }
        } catch (Exception e) {
        }
    }
}
