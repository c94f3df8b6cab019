package com.gallevo.sdk.manager;

import android.content.Context;

import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Keeps track of drive detection related states and resets drive detection when they change.
 */
public class DriveStateManager {
  private GallevoPreferences sdkSettings;
  /**
   * Last seen result of isWifiEnabled. It is compared in onLocationSettingChanged so that only
   * real changes trigger a settings check.
   */
  private boolean isEnabled;
  private SettingsManager stateListener;

  public DriveStateManager(Context context, GallevoPreferences sdkSettings, SettingsManager stateListener) {
    isEnabled = SdkUtils.isWifiEnabled(context);
    this.sdkSettings = sdkSettings;
    this.stateListener = stateListener;
  }

  /**
   * Resets drive detection if location permission is granted but not yet recorded in the settings.
   *
   * @param context context
   */
  public void startSdkIfPermitted(Context context) {
    // This only acts when permission is granted but the stored state still says it is not. It
    // never updates the stored state, so later calls keep resetting until onPermissionChanged
    // records the change.
    if (DeviceUtils.hasLocationPermission(context)
        && !sdkSettings.isLocationPermissionState())
    {
      GallevoImpl gallevo = GallevoImpl.getInstance(context);
      // Returns silently when no SDK instance exists.
      if (gallevo == null) {
        return;
      }

      gallevo.flush();
      gallevo.reset();
    }
  }

  /**
   * Whether an auto trip may go on being tracked: that needs the location permission.
   *
   * @param context context
   */
  public boolean shouldStartNewTrip(Context context) {
    return DeviceUtils.hasLocationPermission(context);
  }

  /**
   * Runs a complete settings check.
   * @param context The context to be used.
   */
  public void notifyStateChanged(Context context) {
      stateListener.maybeExecuteCompleteSettingsCheck(context, null);
  }

  /**
   * Updates drive detection based on location permission changes.
   *
   * @param context context
   */
  public void onPermissionChanged(Context context) {
    boolean isLocationPermissionOn = DeviceUtils.hasLocationPermission(context);
    // Do a quick check to see that we have an actual change
    if (sdkSettings.isLocationPermissionState() != isLocationPermissionOn) {
      sdkSettings.setLocationPermissionState(isLocationPermissionOn);
      // If location permission is ON we can reset Drive detection.
      if (sdkSettings.isLocationPermissionState()) {
        GallevoImpl gallevo = GallevoImpl.getInstance(context);
        if (gallevo != null) {
          gallevo.flush();
          gallevo.restoreGeofences();
          gallevo.restoreHmsGeofences();
        }
      }
    }
    // Runs even when the permission did not change, unlike onLocationSettingChanged.
    stateListener.maybeExecuteCompleteSettingsCheck(context, null);
  }

  /**
   * Runs a complete settings check when the tracked setting has changed.
   *
   * @param context context
   */
  public void onLocationSettingChanged(Context context) {
    boolean isWifiEnabled = SdkUtils.isWifiEnabled(context);
    if (isEnabled == isWifiEnabled) {
      return;
    }
    isEnabled = isWifiEnabled;

    stateListener.maybeExecuteCompleteSettingsCheck(context, null);
  }
}
