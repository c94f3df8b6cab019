package com.gallevo.sdk;

/**
 * Whether the SDK detects drives on its own. Setup stores the mode by name, and the trip states
 * test AUTO_OFF by its ordinal (1), so the order of the constants must stay.
 */
public enum GallevoDriveDetectionMode {
  /**
   * Drives are detected automatically.
   */
  AUTO_ON,
  /**
   * Automatic detection is off; only drives started by the app are recorded.
   */
  AUTO_OFF,
  /**
   * Drives are detected only within the insurance periods the app starts.
   */
  INSURANCE
}
