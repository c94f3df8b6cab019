// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): the severity its
 * collision detector writes into an accident or near-accident event.
 */
public enum EventSeverity {
  UNKNOWN(0),
  LOW(1),
  HIGH(2);

  private final int value;

  EventSeverity(int value) {
    this.value = value;
  }

  int value() {
    return value;
  }

  public static EventSeverity fromValue(int value) {
    for (EventSeverity severity : values()) {
      if (severity.value == value) {
        return severity;
      }
    }
    throw new IllegalArgumentException("No EventSeverity with value " + value);
  }
}
