/*
 * Starts the trip service, first with command 5, which attaches a waiting-for-drive notification
 * built by the configured provider class, and falls back to command 3, which sends no
 * notification. Two static flags are shared across calls. notificationSupported switches off the
 * command-5 path for the rest of the process once the provider fails to supply a usable
 * notification. tripServiceStarted records which command was last sent.
 */
package com.gallevo.sdk.services;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.NotificationProvider;
import com.gallevo.sdk.NotificationContainer;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.OsVersionUtils;

public class GallevoServiceManager {
  private static boolean notificationSupported = true;

  private static boolean tripServiceStarted;

  /**
   * When isServiceAvailable is false, short-circuit evaluation skips the command-5 attempt;
   * otherwise a false return from that attempt triggers the command-3 retry.
   */
  public static void startService(Context context){
    if(!isServiceAvailable() || !startTripService(context, 5)){
      startTripService(context, 3);
    }
  }

  public static boolean isTripServiceRunning() {
    return tripServiceStarted;
  }

    public static boolean startTripService(Context context, int calledFrom) {
    Logger.debug("GallevoServiceManager", "startTripService", "Starting trip service with command %d", calledFrom);
    Class<?> notificationProviderClass = GallevoPreferences.getInstance(context).getNotificationProviderClass();
    Intent serviceIntent = new Intent(context, TripService.class).putExtra("calledFrom", calledFrom);

    // Both commands need a provider class, and returning here leaves tripServiceStarted unchanged.
    if (notificationProviderClass == null) {
      return false;
    }
    serviceIntent.putExtra("notificationProviderClassName", notificationProviderClass.getName());

    if (calledFrom == 5) {
      if (!OsVersionUtils.isSupported()){
        return false;
      }

      NotificationProvider notificationProvider = null;

      try {
        // Instantiation failures are swallowed and leave the provider null, which the check below
        // treats like an unusable container.
        notificationProvider = (NotificationProvider) notificationProviderClass.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
        /* no action */
      }

      NotificationContainer notificationContainer = null;
      if (notificationProvider == null) {
        Logger.error("GallevoServiceManager", "getWaitingForDriveNotificationContainer", "Unable to instantiate " +
                "GallevoNotificationProvider class");
      }
      else {
        notificationContainer = notificationProvider.getWaitingForDriveNotificationContainer(context);
      }
      // A null container, an id of 0 or a null notification counts as not implemented. Each of
      // these latches notificationSupported to false, so later startService calls go straight to
      // command 3.
      if (notificationContainer == null || notificationContainer.getNotificationId() == 0 ||
              notificationContainer.getNotification() == null) {

        Logger.error("GallevoServiceManager", "startTripService", "getWaitingForDriveNotificationContainer not implemented");
        notificationSupported = false;
        return false;
      }

      serviceIntent.putExtra("gallevoNotificationId", notificationContainer.getNotificationId());
      serviceIntent.putExtra("gallevoNotification", notificationContainer.getNotification());
    }

    boolean didStart = DeviceUtils.startServiceSafely(context, serviceIntent);
    // Set from the command alone, not from didStart, so command 5 marks the service running even
    // when the start call returned false.
    tripServiceStarted = calledFrom != 3;
    return didStart;
  }

  public static boolean isServiceAvailable(){
    return OsVersionUtils.isSupported() && notificationSupported;
  }
}
