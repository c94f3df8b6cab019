/*
 * Sticky service whose starts can move it into the foreground with a notification passed in the
 * intent, and optionally stop it again straight away; it does no other work.
 */
package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.utilities.Logger;

public class FileUploaderService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    // We don't provide binding, so return null
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart arrives with a null intent and is ignored.
    if (intent == null) {
      return START_STICKY;
    }

    int calledFrom = intent.getIntExtra("calledFrom", -1);
    Notification notification = intent.getParcelableExtra("gallevoNotification");
    int gallevoNotificationId = intent.getIntExtra("gallevoNotificationId", -1);
    // Both a notification and a calledFrom extra are needed; otherwise the start only keeps the
    // service sticky. A missing notification id comes through as -1.
    if (notification != null && calledFrom != -1) {
      Logger.d(TAG, "startServiceForeground", "Making foreground fileUploader service");
      notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
      startForeground(gallevoNotificationId, notification);
      // calledFrom 2 stops the service again right after it went to foreground
      if (calledFrom == 2) {
        Logger.d(TAG, "stopFileUploaderService", "Stopping fileUploader service");
        stopSelf(startId);
      }
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    Logger.d(TAG, "onDestroy", "FileUploader service destroyed.");
    super.onDestroy();
  }

  private static final String TAG = FileUploaderService.class.getSimpleName();
}
