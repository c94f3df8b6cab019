/*
 * Three accuracy modes, each carrying a fixed code from 0 to 2 returned by getValue.
 */
package com.gallevo.sdk.detection;

public enum AccuracyMode implements ValueHolder {
  On(0),
  Off(1),
  HighAccuracyOff(2);

  public final int value;

  AccuracyMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
