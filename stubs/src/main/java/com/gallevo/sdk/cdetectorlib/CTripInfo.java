// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): what the scorer is
 * told about a trip besides its events.
 */
public class CTripInfo {
  String countryCode;
  double distance;
  long nonIdleTimeMillis;
  short numLeftTurns;
  short numRightTurns;
  DetectorVehicleType vehicleType = DetectorVehicleType.CAR;

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  public void setNonIdleTimeMillis(long nonIdleTimeMillis) {
    this.nonIdleTimeMillis = nonIdleTimeMillis;
  }

  public void setNumLeftTurns(short numLeftTurns) {
    this.numLeftTurns = numLeftTurns;
  }

  public void setNumRightTurns(short numRightTurns) {
    this.numRightTurns = numRightTurns;
  }

  public void setVehicleType(DetectorVehicleType vehicleType) {
    this.vehicleType = vehicleType;
  }
}
