/*
 * Foreground service that shows a notification matching the drive state (idle, maybe in drive, or
 * in drive), chosen by the calledFrom extra of each start intent. Idle uses the notification
 * carried in the intent, while the drive states load an app-supplied NotificationProvider class
 * named in the intent and ask it for a container. A stop request first goes foreground with a
 * drive notification on devices that require a foreground service, then clears the static state,
 * cancels the wakeup alarm and stops. The static foreground flag and currentType persist across
 * starts and are read by later stop requests and isForeground.
 */
package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.NotificationContainer;
import com.gallevo.sdk.NotificationProvider;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.manager.WakeupAlarmManager;
import com.gallevo.sdk.utilities.ConnectivityChecker;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;

/**
 * TripService moves the app into foreground with a notification that depends on the
 * current drive state. It is started sticky, so the OS launches it again after it was killed.
 */

public class TripService extends Service {

  /**
   * Kinds of foreground notification; only IDLE uses the notification taken straight from the
   * intent.
   */
  private enum NotificationType {
    MAYBE_IN_DRIVE,
    IN_DRIVE,
    IDLE
  }

  /**
   * Indicates whether the tripService is in foreground or not
   */
  private static boolean foreground = false;

  /**
   * Notification type the service is currently in foreground with.
   */
  private static NotificationType currentType = null;

  @Override
  public IBinder onBind(Intent intent) {
    // We don't provide binding, so return null
    return null;
  }

  /**
   * Reads the id and notification the caller put in the intent; a missing id arrives as -1.
   */
  private void startDefaultForegroundService(Intent intent) {
    int gallevoNotificationId = intent.getIntExtra("gallevoNotificationId", -1);
    Notification gallevoNotification = intent.getParcelableExtra("gallevoNotification");

    // set the default notification type as idle
    NotificationType notificationType = NotificationType.IDLE;
    startNotificationForeground(gallevoNotificationId, gallevoNotification, notificationType);
  }

  /**
   * Moves the service into foreground with the notification the provider returns for the
   * given type.
   */
  private void startInDriveForegroundService(
      Intent intent, NotificationType notificationType) {
    // Checked first so a disabled service never calls startForeground.
    if (!ConnectivityChecker.isTripServiceEnabled(this)) {
      Logger.d(TAG, "startDefaultServiceForeground", "ignoring startForeground call.");
      return;
    }
    NotificationContainer notificationContainer =
        getNotificationContainer(intent, notificationType);
    // A missing container throws when the device requires a foreground service or the type is not
    // MAYBE_IN_DRIVE; only MAYBE_IN_DRIVE on a device without that requirement returns quietly.
    // For example, IN_DRIVE with a null provider result throws naming
    // getInDriveNotificationContainer.
    if (notificationContainer == null ||
      notificationContainer.getNotification() == null) {
      if (DeviceUtils.requiresForegroundService() || notificationType != NotificationType.MAYBE_IN_DRIVE) {
        String providerMethodName;
        // The two named cases only pick the method name for the exception text; IDLE lands in
        // default and throws with its own message.
        switch (notificationType) {
          case MAYBE_IN_DRIVE:
            providerMethodName = "getMaybeInDriveNotificationContainer";
            break;
          case IN_DRIVE:
            providerMethodName = "getInDriveNotificationContainer";
            break;
          default:
            throw new IllegalStateException("Unknown notification type requested " + notificationType);
        }
        throw new IllegalStateException(String.format("%s returned null. " +
                "Can't create foreground notification.", providerMethodName));
      } else {
        return;
      }
    }
    // The type is recorded only once a notification exists, so a later stop request can reuse it.
    currentType = notificationType;
    startForegroundNotification(notificationContainer.getNotificationId(), notificationContainer.getNotification());
  }

  /**
   * Returns the NotificationContainer for the given notificationType. The notificationType should
   * be one of {MAYBE_IN_DRIVE, IN_DRIVE}. This method internally calls the notificationProvider
   * method to get the NotificationContainer.
   */
  private NotificationContainer getNotificationContainer(Intent intent,
                                                         NotificationType notificationType) {
    NotificationProvider notificationProvider = null;
    // A null intent leaves the name empty, while a missing extra leaves it null, which skips
    // loading entirely.
    String notificationProviderClassName = "";
    if (intent != null) {
      notificationProviderClassName = intent.getStringExtra("notificationProviderClassName");
    }
    NotificationContainer notificationContainer = null;
    String providerMethodName = null;
    if (notificationType != null) {
      if (notificationProviderClassName != null) {
        try {
          // Loaded by name with this class's loader and built with its no-argument constructor; a
          // load or instantiation failure leaves the provider null and is logged below.
          Class<?> cls = getClass().getClassLoader().loadClass(notificationProviderClassName);
          notificationProvider = (NotificationProvider) cls.newInstance();
        } catch (ClassNotFoundException e) {
          // Logged below.
        } catch (IllegalAccessException ex) {
          // Logged below.
        } catch (InstantiationException ex) {
          // Logged below.
        }
      }
      if (notificationProvider == null) {
        Logger.error(TAG, "getNotificationContainer",
                "Unable to instantiate GallevoNotificationProvider class");
      } else {
        switch (notificationType) {
          case MAYBE_IN_DRIVE:
            // MAYBE_IN_DRIVE asks the provider only when the device requires a foreground service;
            // otherwise the container stays null and, with no method name set, nothing is logged
            // for it.
            if (DeviceUtils.requiresForegroundService()) {
              notificationContainer = notificationProvider.getMaybeInDriveNotificationContainer(
                      this);
              providerMethodName = "getMaybeInDriveNotificationContainer";
            }
            break;
          case IN_DRIVE:
            notificationContainer = notificationProvider.getInDriveNotificationContainer(
                    this);
            providerMethodName = "getInDriveNotificationContainer";
            break;
          case IDLE:
            break;
          default:
            Logger.d(TAG, "getNotificationContainer",
                    "Unsupported notification type: %s", notificationType.name());
            break;
        }
      }
      // Logged only when a provider method was actually called and returned null.
      if (providerMethodName != null && notificationContainer == null) {
        Logger.error(TAG, "getNotificationContainer",
                "Sdk cannot move into foreground. GallevoNotificationProvider.%s call returns null.",
                providerMethodName);
      }
    }
    return notificationContainer;
  }

  private void startNotificationForeground(
          int gallevoNotificationId, Notification gallevoNotification, NotificationType type) {
    if (!ConnectivityChecker.isTripServiceEnabled(this)) {
      Logger.d(TAG, "startDefaultServiceForeground", "ignoring startForeground call.");
      return;
    }
    currentType = type;
    startForegroundNotification(gallevoNotificationId, gallevoNotification);
  }

  private void startForegroundNotification(int gallevoNotificationId,
                                           Notification gallevoNotification) {
    // Set before startForeground so isForeground reports true from here on.
    TripService.foreground = true;
    Logger.d(TAG, "startServiceForeground", "Making foreground service");
    // FLAG_ONLY_ALERT_ONCE keeps sound and vibration from repeating when the notification is
    // posted again on later starts.
    gallevoNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
    startForeground(gallevoNotificationId, gallevoNotification);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.d(TAG, "onStartCommand", "Started Trip Service");
    // A sticky restart delivers a null intent; nothing is shown and vehicleLock is not notified
    // either.
    if (intent == null) {
      return START_STICKY;
    }
    if (!ConnectivityChecker.isTripServiceEnabled(this)) {
      Logger.d(TAG, "onStartCommand", "Start Trip Service called even though it's disabled in manifest");
      return START_STICKY;
    }
    int calledFrom = intent.getIntExtra("calledFrom", -1);

    // calledFrom: 1 and 2 in drive, 3 stop, 4 maybe in drive, 5 default (idle)
    switch (calledFrom) {
      case 5:
        startDefaultForegroundService(intent);
        break;
      case 1:
      case 2:
        startInDriveForegroundService(intent, NotificationType.IN_DRIVE);
        break;
      case 4:
        startInDriveForegroundService(intent, NotificationType.MAYBE_IN_DRIVE);
        break;
      // On devices requiring a foreground service, a stop first goes foreground with the last
      // drive type, or IN_DRIVE when none or IDLE was recorded, before clearing state and
      // stopping.
      case 3:
        if (DeviceUtils.requiresForegroundService()) {
          NotificationType type = TripService.currentType;
          if (type == null || type == NotificationType.IDLE) {
            type = NotificationType.IN_DRIVE;
          }
          startInDriveForegroundService(intent, type);
        }
        // Static state is cleared here as well as in onDestroy, so isForeground turns false at
        // once.
        TripService.foreground = false;
        TripService.currentType = null;
        WakeupAlarmManager.getInstance().cancelAlarm(this);
        Logger.d(TAG, "stopTripService", "Stopping trip service");
        stopSelf(startId);
        stopForeground(true);
        break;
      default:
        break;
    }

    // Threads waiting on vehicleLock are woken after every start that has an intent and an enabled
    // service, whatever the calledFrom value.
    synchronized (GallevoImpl.vehicleLock) {
      GallevoImpl.vehicleLock.notifyAll();
    }
    return START_STICKY;
  }

  /**
   * Reads the static flag, which is false again after a stop request or onDestroy.
   */
  public static boolean isForeground() {
    return foreground;
  }

  @Override
  public void onDestroy() {
    TripService.foreground = false;
    Logger.d(TAG, "onDestroy", "Trip Service destroyed.");
    super.onDestroy();
  }

  private static final String TAG = TripService.class.getSimpleName();
}
