/*
 * Streams raw accelerometer, rotation vector and pressure readings to a RawMotionListener. onStart
 * registers the three sensors through the base class, and onStop unregisters them. In between,
 * onSensorChanged turns each accepted event into a new data object stamped with wall-clock
 * milliseconds. It then posts a Runnable through BackgroundHandlers that passes the object to the
 * matching listener method. The start, stop and event methods are synchronized on the instance, so
 * no event is handled while sensors are being registered or removed.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

public class RawMotionManager extends BaseMotionManager {

  private static final String TAG = "RawMotionManager";

  RawMotionManager(Context context, RawMotionListener listener) {
    super(context);
    this.listener = listener;
  }

  @Override
  protected synchronized void onStart() {
    Logger.d(TAG, "handleStart", "Started motion updates");

    // The delay is 0.01 of MICROS_PER_SECOND, shared by accelerometer and rotation vector.
    // Pressure below uses 0.2 of it, twenty times longer between samples.
    int accelerometerSamplingDelay = (int) (0.01f * BaseMotionManager.MICROS_PER_SECOND);
    registerSensor(Sensor.TYPE_ACCELEROMETER,
            accelerometerSamplingDelay);

    int rotationVectorSamplingDelay = accelerometerSamplingDelay;
    registerSensor(Sensor.TYPE_ROTATION_VECTOR,
            rotationVectorSamplingDelay);

    registerSensor(Sensor.TYPE_PRESSURE,
      (int)(0.2f * BaseMotionManager.MICROS_PER_SECOND));
  }

  @Override
  protected synchronized void onStop() {
    unregisterSensors();
    Logger.d(TAG, "handleStop", "Stopped motion updates");
  }

  @Override
  public synchronized void onSensorChanged(final SensorEvent event) {
    if (event == null || event.values == null || containsNaN(event.values)) {
      return;
    }
    // Handle rotation vector
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ROTATION_VECTOR:
        // Convert the rotation quaternion to roll, pitch and yaw
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float w;
        // Values 0 to 2 are the x, y and z parts of a unit quaternion. When only three values
        // arrive, w is rebuilt from x²+y²+z²+w²=1: x=y=z=0.5 gives 1-0.75=0.25, so w=0.5. A
        // negative remainder from rounding is clamped to 0.
        if (event.values.length >= 4) {
          w = event.values[3];
        } else {
          w = 1 - x * x - y * y - z * z;
          w = (w > 0) ? (float) Math.sqrt(w) : 0;
        }
        // The angles are in radians, as Math.atan2 and Math.asin return them, and go to the
        // builder in roll, pitch, yaw order.
        double[] rpy = new double[3];
        rpy[0] = Math.atan2(2 * (x * z + y * w), -(x * x) - (y * y) + (z * z) + (w * w)); // roll
        rpy[1] = Math.asin(-2 * (y * z - x * w));                                 // pitch
        rpy[2] = Math.atan2(2 * (x * y + z * w), -(x * x) + (y * y) - (z * z) + (w * w)); // yaw
        final AccidentMotion gyroscope = new AccidentMotion.Builder()
                .setRoll(rpy[0])
                .setPitch(rpy[1])
                .setYaw(rpy[2])
                .setTimestamp(Clock.toWallClock(event.timestamp / 1000000))
                .build();
        // Values are copied into a new final object before posting, so the Runnable, which runs
        // later, carries its own data rather than reading the event.
        BackgroundHandlers.post(getContext(), new Runnable() {
          @Override
          public void run() {
            listener.onAccidentMotion(gyroscope);
          }
        });
        break;

      case Sensor.TYPE_ACCELEROMETER:
        final AccidentRawAccelerometer rawAcceleration =
                new AccidentRawAccelerometer();
        rawAcceleration.accelerationX = event.values[0];
        rawAcceleration.accelerationY = event.values[1];
        rawAcceleration.accelerationZ = event.values[2];
        rawAcceleration.timestamp =
                Clock.toWallClock(event.timestamp / 1000000);
        BackgroundHandlers.post(getContext(), new Runnable() {
          @Override
          public void run() {
            listener.onRawAccelerometer(rawAcceleration);
          }
        });
        break;

      // Only values[0], the pressure reading, is kept.
      case Sensor.TYPE_PRESSURE:
        final Barometer barometerEvent = new Barometer();
        barometerEvent.pressure = event.values[0];
        barometerEvent.timestamp =
            Clock.toWallClock(event.timestamp / 1000000);

        BackgroundHandlers.post(getContext(), new Runnable() {
          @Override
          public void run() {
            listener.onBarometer(barometerEvent);
          }
        });
        break;
    }
  }

  public interface RawMotionListener {
    void onAccidentMotion(AccidentMotion accidentMotion);
    void onRawAccelerometer(AccidentRawAccelerometer rawAccelerometer);
    void onBarometer(Barometer barometer);
  }

  /**
   * Set once in the constructor and read only inside the posted Runnables, so listener methods are
   * called from those Runnables, not directly in onSensorChanged.
   */
  private RawMotionListener listener;
}
