package com.gallevo.sdk;

import android.app.Notification;

/**
 * A notification and the id it is shown under.
 */
public class NotificationContainer {

  private final int notificationId;
  private final Notification notification;

  /**
   * @param notificationId id of the notification; must not be 0
   * @param notification the notification to show
   */
  public NotificationContainer(int notificationId, Notification notification) {
    this.notificationId = notificationId;
    this.notification = notification;
  }

  public int getNotificationId() {
    return notificationId;
  }

  public Notification getNotification() {
    return notification;
  }
}
