/*
 * Lists travel modes with fixed integer codes, from -1 for Invalid to 6 for Motorcycle, exposed
 * through getValue.
 */
package com.gallevo.sdk.detection;

public enum TravelMode implements ValueHolder {
  Invalid(-1),
  Drive(0),
  Driver(1),
  Passenger(2),
  Bicycle(3),
  Transit(4),
  HighSpeedVehicle(5),
  Motorcycle(6);

  // Underlying value of the constant
  public final int value;
  TravelMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
