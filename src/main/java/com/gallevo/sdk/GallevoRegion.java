package com.gallevo.sdk;

/**
 * Region whose servers the SDK talks to. The base URL and the driver id hash pick the region by
 * ordinal, and the stored setup keeps getValue, so neither order nor values may change.
 */
public enum GallevoRegion {
  US(0),
  EU(1);

  private final int value;

  GallevoRegion(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Returns null for a value no region has.
   */
  public static GallevoRegion findByValue(int value) {
    for (GallevoRegion region : values()) {
      if (region.value == value) {
        return region;
      }
    }
    return null;
  }
}
