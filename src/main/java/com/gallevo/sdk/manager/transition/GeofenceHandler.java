package com.gallevo.sdk.manager.transition;

import android.app.PendingIntent;
import android.content.Context;

import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.data.GPS;

/**
 * Removes geofences and dispatches a GPS fix together with its trigger and transition type.
 */
public interface GeofenceHandler {
  void removeGeofences(Context context, SdkState sdkState);

  void registerCallback(Context context, TransitionCallback transitionCallback);

  void handleTransition(Context context, GPS gps, int trigger, TransitionType transitionType,
      SdkState sdkState);

  PendingIntent createPendingIntent(Context context);
}
