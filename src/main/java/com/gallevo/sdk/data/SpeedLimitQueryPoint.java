package com.gallevo.sdk.data;

/**
 * A point of a trip to look up the speed limit at: from timestamp on, at the given position,
 * speed (m/s) and bearing (degrees).
 */
public class SpeedLimitQueryPoint {

  public long timestamp;
  public double speed;
  public double latitude;
  public double longitude;
  public int bearing;
}
