/*
 * Three settings with fixed integer values 0, 1 and 2, exposed through getValue.
 */
package com.gallevo.sdk.detection;

public enum SpecialCaseSetting implements ValueHolder {
  Never(0),
  SpecialCase(1),
  Always(2);

  public final int value;

  SpecialCaseSetting(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
