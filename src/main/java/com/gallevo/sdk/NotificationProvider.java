package com.gallevo.sdk;

import android.content.Context;

/**
 * Implemented by the app to give the notifications the SDK shows while its service runs in the
 * foreground. The SDK creates the implementation through its no-argument constructor.
 */
public interface NotificationProvider {
  /**
   * Notification shown while the SDK waits for a drive.
   */
  NotificationContainer getWaitingForDriveNotificationContainer(Context context);

  /**
   * Notification shown while the SDK checks whether a drive has started.
   */
  NotificationContainer getMaybeInDriveNotificationContainer(Context context);

  /**
   * Notification shown during a drive.
   */
  NotificationContainer getInDriveNotificationContainer(Context context);
}
