/*
 * Base for sensor listeners that looks up the system SensorManager and a shared callback Handler
 * at construction, and gives subclasses helpers to check for, register and unregister sensors.
 * start and stop call the abstract onStart and onStop hooks only when the running flag changes
 * state, so a repeated start or stop returns early.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.gallevo.sdk.utilities.Logger;

/**
 * Base class for listeners of motion sensor updates.
 */
public abstract class BaseMotionManager implements SensorEventListener {
  /**
   * One million; registerListener takes sampling periods in microseconds.
   */
  public static final int MICROS_PER_SECOND = (int) Math.pow(10, 6);

  private Context context;
  private Handler handler;
  private SensorManager sensorManager;
  private boolean running;

  public BaseMotionManager(Context context) {
    // Keeps the application context so the manager does not hold a shorter-lived component alive.
    this.context = context.getApplicationContext();
    this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // Sensor events registered below are delivered on this handler's thread.
    this.handler = SensorUpdateHandler.getHandler();
  }

  protected Context getContext() {
    return context;
  }

  protected boolean hasSensor(int sensor) {
    return sensorManager.getDefaultSensor(sensor) != null;
  }

  /**
   * Returns false when registration fails, for example when getDefaultSensor finds no sensor of
   * that type.
   */
  protected synchronized boolean registerSensor(int sensor, int frequency) {
    return sensorManager.registerListener(this, sensorManager.getDefaultSensor(sensor),
        frequency, handler);
  }

  protected boolean containsNaN(float[] values) {
    for (float value : values) {
      if (Float.isNaN(value)) {
        return true;
      }
    }
    return false;
  }

  abstract protected void onStart();

  abstract protected void onStop();

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // we don't do anything for accuracy updates.
  }

  public void start() {
    synchronized (this) {
      if (running) {
        return;
      }
    }

    onStart();
    running = true;

    Logger.d("BaseMotionManager", "start",
        this.getClass() + ":Started motion updates");
  }

  public void stop() {
    synchronized (this) {
      if (!running) {
        return;
      }
    }

    onStop();
    running = false;
  }

  protected synchronized void unregisterSensors() {
    sensorManager.unregisterListener(this);
  }

}
