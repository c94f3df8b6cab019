package com.gallevo.sdk.data;

/**
 * The speed limits looked up for a trip, as the server sent them; keyed by the trip's start time.
 */
public class SpeedLimitDataPoint extends DataPoint {

  public byte[] speedLimitData;

  public SpeedLimitDataPoint() {
  }

  public SpeedLimitDataPoint(long tripTimestamp, byte[] speedLimitData) {
    this.timestamp = tripTimestamp;
    this.speedLimitData = speedLimitData;
  }
}
