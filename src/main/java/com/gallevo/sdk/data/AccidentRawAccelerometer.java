package com.gallevo.sdk.data;

/**
 * A raw accelerometer reading (m/s², device frame), recorded for collision detection.
 */
public class AccidentRawAccelerometer extends DataPoint {

  public long receivedAtTimestamp;
  public float accelerationX;
  public float accelerationY;
  public float accelerationZ;
}
