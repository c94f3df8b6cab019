package com.gallevo.sdk.manager.transition;

import android.app.PendingIntent;
import android.content.Context;

import com.gallevo.sdk.SdkState;

/**
 * Starts, stops and tears down activity updates; every call also receives the current SdkState.
 */
public interface GeofenceIntentHandler {
  void teardownActivityUpdates(Context context, SdkState sdkState);

  void stopActivityUpdates(Context context, SdkState sdkState);

  void startActivityUpdates(Context context, int interval, SdkState sdkState);

  PendingIntent createPendingIntent(Context context);
}
