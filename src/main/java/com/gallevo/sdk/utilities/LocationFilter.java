package com.gallevo.sdk.utilities;

import android.location.Location;

import com.gallevo.sdk.data.GPS;

/**
 * Smooths a stream of GPS fixes and estimates the speed at each one. The position is filtered with
 * a one-state Kalman filter whose uncertainty is the fix's horizontal accuracy and grows with the
 * time since the last fix; the speed is the distance between consecutive smoothed positions over
 * the time between their fixes.
 */
public final class LocationFilter {
  /**
   * How fast, in m/s, the true position may drift from the filtered one between fixes.
   */
  private static final double POSITION_NOISE_MPS = 5.0;
  /**
   * Accuracies below this, or unknown (-1), count as this many metres.
   */
  private static final double MIN_ACCURACY_M = 3.0;

  public interface SpeedEstimatorCallback {
    /**
     * @param hasSpeed true when the estimate carries a speed, that is from the second fix on
     */
    void onSpeedEstimated(EstimatedGps estimatedGps, boolean hasSpeed);
  }

  private final SpeedEstimatorCallback callback;
  private GPS lastFix;
  private double latitude;
  private double longitude;
  private double variance;
  private boolean hasPrevious;
  private double previousLatitude;
  private double previousLongitude;
  private long previousTimestamp;

  public LocationFilter(SpeedEstimatorCallback callback) {
    this.callback = callback;
  }

  /**
   * Takes a fix into the filter without reporting it. Fixes not later than the last one are
   * dropped.
   */
  public synchronized void addSample(GPS gps) {
    if (lastFix != null && gps.timestamp <= lastFix.timestamp) {
      return;
    }
    double accuracy = Math.max(gps.horizontalAccuracy, MIN_ACCURACY_M);
    if (lastFix == null) {
      latitude = gps.latitude;
      longitude = gps.longitude;
      variance = accuracy * accuracy;
    } else {
      previousLatitude = latitude;
      previousLongitude = longitude;
      previousTimestamp = lastFix.timestamp;
      hasPrevious = true;
      double seconds = (gps.timestamp - lastFix.timestamp) / 1000.0;
      variance += seconds * POSITION_NOISE_MPS * POSITION_NOISE_MPS;
      double gain = variance / (variance + accuracy * accuracy);
      latitude += gain * (gps.latitude - latitude);
      longitude += gain * (gps.longitude - longitude);
      variance = (1 - gain) * variance;
    }
    lastFix = gps;
  }

  /**
   * Reports the filter's estimate for the last fix taken in, which is the given one.
   */
  public synchronized void estimate(GPS gps) {
    if (lastFix == null) {
      return;
    }
    double speed = -1;
    if (hasPrevious) {
      float[] distance = new float[1];
      Location.distanceBetween(previousLatitude, previousLongitude, latitude, longitude, distance);
      speed = distance[0] / ((lastFix.timestamp - previousTimestamp) / 1000.0);
    }
    callback.onSpeedEstimated(new EstimatedGps(gps, speed, latitude, longitude), hasPrevious);
  }

  /**
   * Takes the fix in and reports its estimate.
   */
  public synchronized void process(GPS gps) {
    GPS last = lastFix;
    addSample(gps);
    if (lastFix != last) {
      estimate(gps);
    }
  }

  public void addLocation(GPS gps) {
    process(gps);
  }

  /**
   * Forgets every fix taken in; the next fix starts the filter afresh.
   */
  public synchronized void release() {
    lastFix = null;
    hasPrevious = false;
  }

  public void stop() {
    release();
  }
}
