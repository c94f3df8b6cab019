package com.gallevo.sdk.utilities;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * The device's battery saver, as it bears on drive detection.
 */
public final class PowerSaverUtils {
  private PowerSaverUtils() {
  }

  public static boolean isPowerSaveModeOn(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    return powerManager != null && powerManager.isPowerSaveMode();
  }

  public static boolean isPowerSaverOn(Context context) {
    return isPowerSaveModeOn(context);
  }

  /**
   * True when the battery saver cuts location in the background. From Android 9 that depends on
   * its location mode; before, the battery saver always did.
   */
  public static boolean isPowerSaverBlocking(Context context) {
    if (!isPowerSaveModeOn(context)) {
      return false;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return true;
    }
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    return powerManager.getLocationPowerSaveMode() != PowerManager.LOCATION_MODE_NO_CHANGE;
  }
}
