package com.gallevo.sdk.data;

/**
 * Rates at which the SDK samples its sensors.
 */
public final class DataConstants {

  /**
   * Seconds between activity recognition updates.
   */
  public static final int ACTIVITY_UPDATE_INTERVAL = 60;

  /**
   * Motion samples per second.
   */
  public static final int MOTION_FREQUENCY = 5;

  /**
   * Milliseconds between high-frequency location fixes.
   */
  public static final int highFreqGpsInterval = 500;

  private DataConstants() {
  }

  /**
   * Milliseconds between location fixes.
   */
  public static long getLocationInterval() {
    return 1000L;
  }
}
