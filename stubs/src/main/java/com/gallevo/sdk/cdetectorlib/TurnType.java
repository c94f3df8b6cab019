// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): the direction of a
 * hard turn, as cdetectorlibJNI.CHardTurnEvent_turnTypeFromString decodes it.
 */
public enum TurnType {
  LEFT(0),
  RIGHT(1);

  private final int value;

  TurnType(int value) {
    this.value = value;
  }

  int value() {
    return value;
  }

  public static TurnType fromValue(int value) {
    for (TurnType turnType : values()) {
      if (turnType.value == value) {
        return turnType;
      }
    }
    throw new IllegalArgumentException("No TurnType with value " + value);
  }
}
