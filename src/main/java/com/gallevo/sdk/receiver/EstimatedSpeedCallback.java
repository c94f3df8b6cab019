/*
 * Receives each filtered location from the location filter, copies the raw fix fields together
 * with the filter's estimated speed and smoothed coordinates into a new GPS value, logs it, and
 * forwards it to the owning receiver's static processLocation. Every point goes to the receiver
 * given at construction.
 */
package com.gallevo.sdk.receiver;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.EstimatedGps;
import com.gallevo.sdk.utilities.LocationFilter;
import com.gallevo.sdk.utilities.Logger;

import java.util.Locale;

/**
 * The speed estimation callback of NoPowerLocationUpdateReceiver.
 * Once the location has been filtered, this class builds a GPS point with the estimated speed
 * and smoothed position and hands it to
 * {@link NoPowerLocationUpdateReceiver#processLocation(NoPowerLocationUpdateReceiver, GPS)}.
 */
class EstimatedSpeedCallback implements LocationFilter.SpeedEstimatorCallback {
  /**
   * Receiver handed to processLocation on every callback; set once in the constructor.
   */
  final NoPowerLocationUpdateReceiver receiver;

  EstimatedSpeedCallback(NoPowerLocationUpdateReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void onSpeedEstimated(EstimatedGps estimatedGps, boolean isOutlier) {
    // Raw fields come from estimatedGps.gps, while estimated speed and smoothed latitude and
    // longitude come from the filter's own result, so the new point carries both measured and
    // filtered values.
    GPS gps = new GPS.Builder()
        .setAltitude(estimatedGps.gps.altitude)
        .setCourse(estimatedGps.gps.course)
        .setLatitude(estimatedGps.gps.latitude)
        .setLongitude(estimatedGps.gps.longitude)
        .setRawSpeed(estimatedGps.gps.rawSpeed)
        .setHorizontalAccuracy(estimatedGps.gps.horizontalAccuracy)
        .setTimestamp(estimatedGps.gps.timestamp)
        .setEstimatedSpeed(estimatedGps.estimatedSpeed)
        .setSmoothedLatitude(estimatedGps.smoothedLatitude)
        .setSmoothedLongitude(estimatedGps.smoothedLongitude)
        .build();
    // Locale.US keeps the decimal separator a dot whatever the device locale, so the log line
    // reads the same on every device.
    Logger.i("NoPowerLocationUpdateReceiver$2", "processEstimatedSpeed",
        String.format(Locale.US, "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f",
        gps.timestamp, gps.latitude, gps.longitude,
        gps.rawSpeed, gps.smoothedLatitude, gps.smoothedLongitude, gps.estimatedSpeed));
    NoPowerLocationUpdateReceiver.processLocation(receiver, gps);
  }
}
