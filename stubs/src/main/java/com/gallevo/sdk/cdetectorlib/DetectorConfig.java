// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): the kinds of event the
 * library has a default detector for (cdetectorlibJNI.getDefaultEventDetector).
 */
public enum DetectorConfig {
  HARD_BRAKE(0),
  RAPID_ACCELERATION(1),
  HARD_TURN(2),
  OVERSPEEDING(3),
  COLLISION(4),
  STOP_SIGN_VIOLATION(5);

  private final int swigValue;

  DetectorConfig(int swigValue) {
    this.swigValue = swigValue;
  }

  public int swigValue() {
    return swigValue;
  }
}
