package com.gallevo.sdk.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the device offers for drive detection: its location hardware and sensors, read once per
 * process.
 */
public class SensorDataStore {

  private static SensorDataStore instance;

  private final boolean hasGps;
  private final String deviceInfo;

  private SensorDataStore(Context context) {
    PackageManager packageManager = context.getPackageManager();
    hasGps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    JSONArray sensors = new JSONArray();
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager != null) {
      for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
        sensors.put(sensor.getStringType());
      }
    }
    JSONObject info = new JSONObject();
    try {
      info.put("gps", hasGps);
      info.put("sensors", sensors);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    deviceInfo = info.toString();
  }

  public static synchronized SensorDataStore getInstance(Context context) {
    if (instance == null) {
      instance = new SensorDataStore(context.getApplicationContext());
    }
    return instance;
  }

  public boolean hasGps() {
    return hasGps;
  }

  /**
   * Speeds are estimated from the location fixes, so they are there when GPS is.
   */
  public boolean hasSpeedEstimates() {
    return hasGps;
  }

  /**
   * The GPS flag and the types of the device's sensors, as JSON.
   */
  public String getDeviceInfo() {
    return deviceInfo;
  }
}
