package com.gallevo.sdk.detection;

/**
 * The client platform an upload batch comes from, as its Thrift code.
 */
public enum Platform implements ValueHolder {
  android(1);

  public final int value;

  Platform(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
