/*
 * Gathers phone sensor readings into one shared Motion.Builder and emits snapshots of it on a
 * fixed schedule. onStart registers the sensors and schedules a MotionSampler on a one-thread
 * executor. onSensorChanged then writes gyroscope, quaternion, orientation, rotated acceleration
 * and proximity into the builder under the object lock. Each sampler tick builds a Motion under
 * the same lock, stamps its time and posts it through BackgroundHandlers to the listener; the
 * listener made by create stores it in the DataStore. onStop unregisters the sensors, cancels the
 * sampler and swaps in a new executor, so onStart can run again.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.data.DataConstants;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.ScheduledExecutor;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MotionManager extends BaseMotionManager {
    private static final String TAG = "MotionManager";

    public interface MotionListener {
        void onMotion(@NonNull Motion motion);
    }

    private Motion.Builder motionBuilder;
    private AccelerationSmoother filter;
    private MotionListener listener;

    /**
     * gravity and geomagnetic are the latest inputs for SensorManager.getRotationMatrix.
     * rotationMatrix is the last successful result, nine floats in row-major 3x3 order. onStop
     * clears only the first two, so the matrix outlives a stop.
     */
    private float[] gravity = null, geomagnetic = null, rotationMatrix = null;
    private ScheduledExecutor executor;

    private int frequency;
    private ScheduledFuture<?> updateFuture;

    private MotionManager(@NonNull Context ctx, @NonNull MotionListener listener, int frequency) {
        super(ctx);
        this.motionBuilder = new Motion.Builder();
        this.listener = listener;
        this.frequency = frequency;
        this.executor = new ScheduledExecutor(1, new NamedThreadFactory("ZDExecService2"));
        this.filter = new AccelerationSmoother();
    }

    @Nullable
    static MotionManager create(@NonNull Context ctx, @NonNull DataStore store) {
        MotionListener listener = new MotionListener() {
            @Override
            public void onMotion(@NonNull Motion motion) {
                // The listener insists on running off the main looper. It stamps the received time
                // on a copy built from the sample, leaving the posted Motion unchanged.
                SdkUtils.assertNotOnLooper(Looper.getMainLooper());
                Motion received = new Motion.Builder(motion)
                        .setReceivedAtTimestamp(Clock.now()).build();
                store.insertDataPoint(received, true);
            }
        };


        int interval = DataConstants.MOTION_FREQUENCY;
        return new MotionManager(ctx, listener, interval);
    }

    @Override
    protected synchronized void onStart() {
        // The per-second constant divided by frequency gives the period in microseconds. For
        // example, a constant of 1,000,000 and a frequency of 50 give 20000, and the float result
        // is truncated to int.
        final int samplingRate = (int)(BaseMotionManager.MICROS_PER_SECOND * (1.0f / frequency));

        // Without a magnetometer, a fixed field vector stands in, so getRotationMatrix still gets
        // both inputs. onStop nulls geomagnetic, which is why this is repeated on every start.
        if (!hasSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
            geomagnetic = new float[]{11.0f, 54.0f, -21.0f};
        }

        registerSensor(Sensor.TYPE_PROXIMITY, samplingRate);

        registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, samplingRate);
        // When linear acceleration is missing, the raw accelerometer is registered; its readings
        // then go through the smoother and gravity subtraction in onSensorChanged.
        if (!hasSensor(Sensor.TYPE_LINEAR_ACCELERATION)) {
            registerSensor(Sensor.TYPE_ACCELEROMETER, samplingRate);
        } else {
            registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, samplingRate);
        }
        registerSensor(Sensor.TYPE_GYROSCOPE, samplingRate);

        // Magnetic field, gravity and rotation vector get half the value used for the other
        // sensors; with a samplingRate of 20000 that is 10000.
        final int gravityAndField = samplingRate / 2;
        registerSensor(Sensor.TYPE_MAGNETIC_FIELD, gravityAndField);
        registerSensor(Sensor.TYPE_GRAVITY, gravityAndField);

        registerSensor(Sensor.TYPE_ROTATION_VECTOR, gravityAndField);

        // The first run and each gap use samplingRate microseconds. A snapshot is emitted per
        // period however many sensor events arrived, repeating the last values when none did.
        updateFuture = executor.scheduleWithFixedDelay(
                new MotionSampler(), samplingRate, samplingRate, TimeUnit.MICROSECONDS);

        Logger.d(TAG, "handleStart", "Started motion updates");
    }

    @Override
    protected synchronized void onStop() {
        // Sensors go first so no new events write to the builder while the sampler is being
        // stopped.
        unregisterSensors();

        gravity = null;
        geomagnetic = null;

        // cancel(false) stops further ticks without interrupting one already running. get on a
        // cancelled future ends in CancellationException, which is ignored along with timeouts and
        // other failures.
        updateFuture.cancel(false);
        try {
            updateFuture.get(5, TimeUnit.SECONDS);
        } catch (CancellationException | ExecutionException | InterruptedException | TimeoutException e) {
            //ignore
        }
        if (!updateFuture.isDone()) {
            updateFuture.cancel(true);
        }
        // The old executor is shut down and a fresh one put in its place, so the next onStart
        // schedules on a new executor rather than on the one just shut down.
        executor.shutdown();
        executor = new ScheduledExecutor(1, new NamedThreadFactory("ZDExecService2"));

        Logger.d(TAG, "handleStop", "Stopped motion updates");
    }

    /**
     * Rebuilds the rotation matrix only when both gravity and geomagnetic are set, and keeps the
     * previous matrix when getRotationMatrix reports failure. Pitch, roll and yaw in radians come
     * from matrix entries 5, 2 and 8, and 3 and 4. With the identity matrix, all three come out 0.
     */
    private void updateOrientation() {
        if (this.gravity != null && this.geomagnetic != null) {
            float R[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, null, this.gravity, this.geomagnetic);

            if (success)
                this.rotationMatrix = R;
        }

        if (this.rotationMatrix != null) {
            this.motionBuilder.setPitch(Math.asin(-this.rotationMatrix[5]));
            this.motionBuilder.setRoll(Math.atan2(this.rotationMatrix[2], this.rotationMatrix[8]));
            this.motionBuilder.setYaw(Math.atan2(this.rotationMatrix[3], this.rotationMatrix[4]));
        }
    }

    /**
     * Multiplies the row-major matrix by the device-frame vector, row by row; with the identity
     * matrix the vector passes through unchanged. Until a matrix exists, the builder's
     * acceleration fields are left untouched.
     */
    private void rotateAcceleration(@NonNull float[] accelerationVector) {
        float[] realVector = null;
        if (this.rotationMatrix != null) {
            realVector = new float[3];
            realVector[0] = (this.rotationMatrix[0] * accelerationVector[0]
                    + this.rotationMatrix[1] * accelerationVector[1]
                    + this.rotationMatrix[2] * accelerationVector[2]);

            realVector[1] = (this.rotationMatrix[3] * accelerationVector[0]
                    + this.rotationMatrix[4] * accelerationVector[1]
                    + this.rotationMatrix[5] * accelerationVector[2]);

            realVector[2] = (this.rotationMatrix[6] * accelerationVector[0]
                    + this.rotationMatrix[7] * accelerationVector[1]
                    + this.rotationMatrix[8] * accelerationVector[2]);
        }

        if (realVector != null) {
            this.motionBuilder.setAccelerationX(realVector[0]);
            this.motionBuilder.setAccelerationY(realVector[1]);
            this.motionBuilder.setAccelerationZ(realVector[2]);
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Null events and readings containing NaN are dropped before any state changes.
        if (event == null || event.values == null) return;
        if (containsNaN(event.values)) return;

        float[] values = null;
        // Both follow-up steps start enabled and each case switches off what does not apply. Only
        // the raw accelerometer keeps both, while gravity and magnetic field keep just the
        // orientation update.
        boolean updateOrientation = true;
        boolean updateRotatedAccel = true;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                if (this.filter == null) {
                    return;
                }
                values = this.filter.smooth(event.values, Clock.now());
                // A null from the smoother ends handling of this event with nothing updated. This
                // also guarantees that values is non-null when the subtraction below reads it.
                if (values == null) {
                    return;
                }
                this.gravity = values;
                break;
            case Sensor.TYPE_GRAVITY:
                // The array is copied so that later sensor events cannot alter the stored gravity.
                this.gravity = event.values.clone();
                updateRotatedAccel = false;
                break;
            case Sensor.TYPE_ROTATION_VECTOR: {
                values = new float[4];
                if (event.values.length >= 4) {
                    values[0] = event.values[3];
                } else {
                    // With only x, y and z supplied, w follows from the unit-quaternion rule w =
                    // sqrt(1 - x² - y² - z²), clamped to 0 when rounding makes the sum negative.
                    // For example, x = 0.6 with y = z = 0 gives 1 - 0.36 = 0.64, so w = 0.8.
                    values[0] = 1
                            - event.values[0] * event.values[0]
                            - event.values[1] * event.values[1]
                            - event.values[2] * event.values[2];
                    values[0] = values[0] > 0 ? (float) Math.sqrt(values[0]) : 0;
                }
                values[1] = event.values[0];
                values[2] = event.values[1];
                values[3] = event.values[2];

                this.motionBuilder.setQuaternionX(values[1]);
                this.motionBuilder.setQuaternionY(values[2]);
                this.motionBuilder.setQuaternionZ(values[3]);
                this.motionBuilder.setQuaternionW(values[0]);
                updateOrientation = false;
                updateRotatedAccel = false;
                break;
            }
            case Sensor.TYPE_MAGNETIC_FIELD:
                this.geomagnetic = event.values.clone();
                updateRotatedAccel = false;
                break;
            case Sensor.TYPE_GYROSCOPE:
                this.motionBuilder.setGyroscopeX(event.values[0]);
                this.motionBuilder.setGyroscopeY(event.values[1]);
                this.motionBuilder.setGyroscopeZ(event.values[2]);

                updateOrientation = false;
                updateRotatedAccel = false;
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                this.rotateAcceleration(event.values);
                updateOrientation = false;
                updateRotatedAccel = false;
                break;
            case Sensor.TYPE_PROXIMITY:
                // A reading of at most 2.0 is stored as true and anything larger as false; 1.0
                // gives true, 5.0 gives false.
                this.motionBuilder.setProximity(!(event.values[0] > 2.0));
                updateOrientation = updateRotatedAccel = false;
                break;
            default:
                updateOrientation = updateRotatedAccel = false;
                break;
        }

        if (updateOrientation) {
            this.updateOrientation();
        }
        if (updateRotatedAccel) {
            // Linear part of the raw accelerometer reading: raw minus smoothed gravity.
            this.rotateAcceleration(new float[] {
                    event.values[0] - values[0],
                    event.values[1] - values[1],
                    event.values[2] - values[2],
            });
        }
    }

    /**
     * Builds under the same lock that onSensorChanged holds, so a snapshot never mixes values from
     * a half-applied sensor event.
     */
    private Motion buildMotion() {
        Motion result = null;
        synchronized (this) {
            result = this.motionBuilder.build();
        }
        return result;
    }

    /**
     * Runs on the executor thread. It copies the listener into a final local and posts the call
     * through BackgroundHandlers, so the listener's storage work runs off both the sampler thread
     * and the main looper.
     */
    private class MotionSampler implements Runnable {

        @Override
        public void run() {
            Motion motion = buildMotion();
            // timestamp marks the sampling moment; the listener later adds a separate received
            // time.
            motion.timestamp = Clock.now();
            final MotionListener listener = MotionManager.this.listener;
            final Motion sample = motion;
            BackgroundHandlers.post(getContext(), new Runnable() {
                @Override
                public void run() {
                    listener.onMotion(sample);
                }
            });
        }
    }
}
