package com.gallevo.sdk.data;

/**
 * An air pressure reading (hPa), recorded for collision detection.
 */
public class Barometer extends DataPoint {

  public long receivedAtTimestamp;
  public float pressure;
}
