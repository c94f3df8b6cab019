package com.gallevo.sdk.utilities;

import android.content.Context;
import android.location.LocationManager;

/**
 * Whether the system lets the SDK record a drive now.
 */
public final class SystemUtils {
  private SystemUtils() {
  }

  /**
   * A drive can be recorded when the app holds the location permission and location is on.
   */
  public static boolean isTripDetectionAllowed(Context context) {
    if (!DeviceUtils.hasLocationPermission(context)) {
      return false;
    }
    LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return locationManager != null
        && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
  }
}
