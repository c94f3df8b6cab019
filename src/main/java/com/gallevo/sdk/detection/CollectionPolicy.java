package com.gallevo.sdk.detection;

// Enum used to define the collection policy for data stored locally on the device.
public enum CollectionPolicy implements ValueHolder {
  Never(0),
  SpecialCase(1),
  Always(2);

  // Underlying value of the constant
  public final int value;
  CollectionPolicy(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
