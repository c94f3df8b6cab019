package com.gallevo.sdk.utilities;

import android.os.Build;
import android.text.TextUtils;

/**
 * What the Android version and the device allow the SDK.
 */
public final class OsVersionUtils {
  private OsVersionUtils() {
  }

  /**
   * The oldest Android the SDK runs on (setup refuses anything older).
   */
  public static boolean isSupportedOsVersion() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Android 8 and later, where the SDK's waiting-for-drive notification keeps its service alive.
   */
  public static boolean isSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * Android 10 and later, where activity recognition needs a runtime permission, so the trip start
   * falls back to other detectors where the config names one.
   */
  public static boolean isModernOs() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  /**
   * Exact alarms without the exact-alarm permission, which Android 12 introduced and the SDK
   * doesn't ask for.
   */
  public static boolean supportsExactAlarms() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
  }

  /**
   * Battery optimization (Doze) exists from Android 6.
   */
  public static boolean isBatteryOptimizationCheckEnabled() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isOnePlusDevice() {
    return "OnePlus".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /**
   * True when the app carries the Google Play services client the SDK uses.
   */
  public static boolean hasMobileServices() {
    try {
      Class.forName("com.google.android.gms.common.GoogleApiAvailability");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * The device as "manufacturer-model", or null when the device doesn't say what it is.
   */
  public static String getDeviceSupportInfo() {
    if (TextUtils.isEmpty(Build.MANUFACTURER) || TextUtils.isEmpty(Build.MODEL)) {
      return null;
    }
    return Build.MANUFACTURER + "-" + Build.MODEL;
  }
}
