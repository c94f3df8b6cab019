package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.GPS;

/**
 * A GPS fix with the speed and the smoothed position that LocationFilter estimated for it.
 * timestamp, latitude and longitude are the fix's own.
 */
public final class EstimatedGps {
  public final GPS gps;
  public final long timestamp;
  public final double latitude;
  public final double longitude;
  /**
   * Metres per second; -1 when no speed could be estimated yet.
   */
  public final double estimatedSpeed;
  public final double smoothedLatitude;
  public final double smoothedLongitude;

  public EstimatedGps(GPS gps, double estimatedSpeed, double smoothedLatitude,
      double smoothedLongitude) {
    this.gps = gps;
    this.timestamp = gps.timestamp;
    this.latitude = gps.latitude;
    this.longitude = gps.longitude;
    this.estimatedSpeed = estimatedSpeed;
    this.smoothedLatitude = smoothedLatitude;
    this.smoothedLongitude = smoothedLongitude;
  }
}
