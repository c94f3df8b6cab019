package com.gallevo.sdk;

/**
 * Vehicle of a drive. getValue gives the value of the internal VehicleType of the same vehicle.
 */
public enum GallevoVehicleType {
  CAR(1),
  MOTORCYCLE(2);

  private final int value;

  GallevoVehicleType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
