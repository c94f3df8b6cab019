// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): the vehicle a trip
 * is scored for and default detectors are chosen for.
 */
public enum DetectorVehicleType {
  CAR(0),
  MOTORCYCLE(1);

  private final int swigValue;

  DetectorVehicleType(int swigValue) {
    this.swigValue = swigValue;
  }

  public int swigValue() {
    return swigValue;
  }
}
