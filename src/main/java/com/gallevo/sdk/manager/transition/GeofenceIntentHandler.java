package com.gallevo.sdk.manager.transition;

import android.app.PendingIntent;
import android.content.Context;

import com.gallevo.sdk.SdkState;

/**
 * Starts, stops and updates geofence monitoring; every call also receives the current SdkState.
 */
public interface GeofenceIntentHandler {
  void startMonitoring(Context context, SdkState sdkState);

  void stopMonitoring(Context context, SdkState sdkState);

  void updateMonitoring(Context context, int trigger, SdkState sdkState);

  PendingIntent createPendingIntent(Context context);
}
