/*
 * When the user unlocks the device and collision detection is enabled, starts drive detection
 * unless it is already running, subject to the Android Q checks below.
 */
package com.calsatra.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.NotificationHelper;

import kotlin.jvm.internal.Intrinsics;

public final class UserPresentReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Kotlin's null checks throw right away if a null context or intent is passed in.
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    String act = intent.getAction();
    // areEqual is null-safe, so an intent with no action simply does nothing.
    if (Intrinsics.areEqual(act, Intent.ACTION_USER_PRESENT)) {
      if (FeatureFlags.INSTANCE.isCollisionDetectionEnabled()) {
        AppUtils.Helper h = AppUtils.helper;
        // On Android Q and later it returns early unless activity recognition permission is
        // granted and isGallevoOn is true. Older versions skip both checks.
        if (h.isAndroidQOrLater()) {
          NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
          Context appContext = Smart24.getAppContext();
          Intrinsics.checkNotNullExpressionValue(appContext, "getAppContext()");
          if (!notificationHelper.hasActivityRecognitionPermission(appContext) || !h.isGallevoOn()) {
            return;
          }
        }
        DriveManager.Companion dr = DriveManager.Companion;
        boolean isDriveDetectionActive = dr.isDriveDetectionActive();
        // Checking first avoids starting drive detection a second time.
        if (!isDriveDetectionActive) {
          dr.startDriveDetection();
        }
      }
    }
  }
}
