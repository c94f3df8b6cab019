package com.gallevo.sdk.utilities;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * The device's Android version, permissions and capabilities, as the SDK needs them.
 */
public final class DeviceUtils {
  /**
   * The Android release the device runs, e.g. "13".
   */
  public static final String deviceVersion = Build.VERSION.RELEASE;

  private static final String GALLEVO_SERVICE = "com.gallevo.sdk.services.GallevoService";

  private DeviceUtils() {
  }

  public static boolean hasPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isPermissionGranted(Context context, String permission) {
    return hasPermission(context, permission);
  }

  public static boolean hasLocationPermission(Context context) {
    return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * Activity recognition is a runtime permission from Android 10; before, it is granted at install.
   */
  public static boolean hasActivityRecognitionPermission(Context context) {
    return !isAndroid10OrLater()
        || hasPermission(context, Manifest.permission.ACTIVITY_RECOGNITION);
  }

  public static boolean isActivityPermissionGranted(Context context) {
    return hasActivityRecognitionPermission(context);
  }

  public static boolean isAndroid10OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  public static boolean isAndroidPOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
  }

  public static boolean isAtLeastPie() {
    return isAndroidPOrLater();
  }

  public static boolean isAndroidMOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isAtLeastMarshmallow() {
    return isAndroidMOrLater();
  }

  /**
   * PackageInfo's long version code exists from Android 9.
   */
  public static boolean supportsLongVersionCode() {
    return isAndroidPOrLater();
  }

  /**
   * Alarms that fire in Doze exist from Android 6.
   */
  public static boolean supportsAllowWhileIdle() {
    return isAndroidMOrLater();
  }

  /**
   * From Android 8 the SDK's background work runs as scheduled jobs, so without uploads or a drive
   * there is nothing for the periodic wakeup to do.
   */
  public static boolean canSkipWakeupAlarm() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * From Android 12 apps can't read the hidden system setting that tells whether OnePlus' deep
   * optimization is on.
   */
  public static boolean isDeepOptimizationCheckSkipped() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
  }

  /**
   * A trip left over while detection is off can be finished only with the location permission.
   */
  public static boolean isAutoOffRecoveryEnabled(Context context) {
    return hasLocationPermission(context);
  }

  /**
   * Drives are detected on devices with a GPS.
   */
  public static boolean isTripDetectionSupported(Context context) {
    LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return locationManager != null
        && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
  }

  /**
   * Background BLE scans that deliver to a PendingIntent exist from Android 8.
   */
  public static boolean isBeaconScanSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public static boolean isBeaconScanningSupported() {
    return isBeaconScanSupported();
  }

  public static boolean isBluetoothAvailable() {
    return BluetoothAdapter.getDefaultAdapter() != null;
  }

  /**
   * PowerManager tells the battery saver's state from Android 5.
   */
  public static boolean isPowerSaveModeSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean isPowerSaveMode(Context context) {
    return PowerSaverUtils.isPowerSaveModeOn(context);
  }

  /**
   * LocationManager tells whether location is on from Android 9.
   */
  public static boolean shouldCheckLocationEnabled() {
    return isAndroidPOrLater();
  }

  /**
   * From Android 8 a service started from the background must go into the foreground.
   */
  public static boolean requiresForegroundService() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * Starts the service, as a foreground service where Android requires it; false when the system
   * refuses.
   */
  public static boolean startServiceSafely(Context context, Intent intent) {
    try {
      if (requiresForegroundService()) {
        return context.startForegroundService(intent) != null;
      }
      return context.startService(intent) != null;
    } catch (IllegalStateException | SecurityException e) {
      Logger.e("DeviceUtils", "startServiceSafely", e, "Unable to start %s", intent.getComponent());
      return false;
    }
  }

  /**
   * True when the SDK's GallevoService runs in this app's process.
   */
  public static boolean isServiceRunning() {
    Context context = GallevoContentProvider.getAppContext();
    if (context == null) {
      return false;
    }
    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> services =
        activityManager == null ? null : activityManager.getRunningServices(Integer.MAX_VALUE);
    if (services != null) {
      for (ActivityManager.RunningServiceInfo service : services) {
        if (GALLEVO_SERVICE.equals(service.service.getClassName())
            && context.getPackageName().equals(service.service.getPackageName())) {
          return true;
        }
      }
    }
    return false;
  }
}
