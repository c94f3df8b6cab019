package com.gallevo.sdk;

/**
 * Confidence the SDK has in a detected accident. It travels in parcels by constant name.
 */
public enum GallevoAccidentConfidence {
  LOW,
  HIGH,
  /**
   * The detector gave no usable confidence.
   */
  INVALID
}
