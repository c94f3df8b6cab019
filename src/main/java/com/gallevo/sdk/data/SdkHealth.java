/*
 * Captures, as one data point, whether the SDK is set up, its drive detection mode, its
 * permissions, and device settings such as battery saver, airplane mode, network reachability and
 * Bluetooth; DataPoint's reflection over the public fields stores and uploads them.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.AccuracyMode;
import com.gallevo.sdk.detection.DriveDetectionStatus;
import com.gallevo.sdk.detection.LocationPermission;

/**
 * A snapshot of the SDK's state and of the device settings drive detection depends on.
 */
public class SdkHealth extends DataPoint {

  public boolean isSetup;
  public DriveDetectionStatus driveDetectionMode;
  public LocationPermission locationPermission;
  /**
   * activityPermission and backgroundRestriction reuse the LocationPermission type for their
   * states.
   */
  public LocationPermission activityPermission;
  public LocationPermission backgroundRestriction;
  public AccuracyMode locationService;
  public boolean isBatterySaver;
  public boolean isMobileDataEnabled;
  public boolean isWifiScanning;
  public boolean isAirplaneMode;
  public int batteryLevel;
  /**
   * The app's standby bucket (Android P and later).
   */
  public int bucketStatus;
  public boolean isNetworkReachable;
  public boolean isBluetoothEnabled;

  /**
   * Lists every field by hand, so a field added to the class must also be added here to appear in
   * logs.
   */
  @Override
  public String toString() {
    return "SdkHealth{timestamp=" + timestamp + ", isSetup=" + isSetup
        + ", driveDetectionMode=" + driveDetectionMode
        + ", locationPermission=" + locationPermission
        + ", activityPermission=" + activityPermission
        + ", backgroundRestriction=" + backgroundRestriction
        + ", locationService=" + locationService
        + ", isBatterySaver=" + isBatterySaver
        + ", isMobileDataEnabled=" + isMobileDataEnabled
        + ", isWifiScanning=" + isWifiScanning
        + ", isAirplaneMode=" + isAirplaneMode
        + ", batteryLevel=" + batteryLevel
        + ", bucketStatus=" + bucketStatus
        + ", isNetworkReachable=" + isNetworkReachable
        + ", isBluetoothEnabled=" + isBluetoothEnabled + '}';
  }
}
