package com.gallevo.sdk.detection;

// Enum used to define the upload filter for data stored locally on the device.
public enum UploadFilter implements ValueHolder {
  /**
   * getValue returns these numbers, not the ordinal, so reordering constants keeps them.
   */
  NoUpload(0),
  Accident(1),
  HighSeverityNearAccident(2),
  All(3);

  // Underlying value of the constant
  public final int value;
  UploadFilter(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
