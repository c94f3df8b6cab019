// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): the severity its
 * driving-event detectors write into an event (a rapid acceleration's, for instance).
 */
public enum DetectorEventSeverity {
  NOT_AVAILABLE(0),
  LOW(1),
  HIGH(2);

  private final int value;

  DetectorEventSeverity(int value) {
    this.value = value;
  }

  int value() {
    return value;
  }

  public static DetectorEventSeverity fromValue(int value) {
    for (DetectorEventSeverity severity : values()) {
      if (severity.value == value) {
        return severity;
      }
    }
    throw new IllegalArgumentException("No DetectorEventSeverity with value " + value);
  }
}
