/*
 * Lists the reasons a trip can end, each with an explicit integer code, 0 through 11, returned by
 * getValue.
 */
package com.gallevo.sdk.detection;

public enum TripStopReason implements ValueHolder {
  AutoOff(0),
  ManualStop(1),
  ManualStart(2),
  Teardown(3),
  WalkingActivity(4),
  WalkingDetector(5),
  DriveTimeout(6),
  PartialTrip(7),
  InvalidTrip(8),
  LowDisplacement(9),
  FalseDetection(10),
  MaxTripTime(11);

  public final int value;

  TripStopReason(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
