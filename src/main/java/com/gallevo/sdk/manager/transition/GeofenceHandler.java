package com.gallevo.sdk.manager.transition;

import android.app.PendingIntent;
import android.content.Context;

import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.data.GPS;

/**
 * Removes geofences and adds one around a GPS fix with its radius and transition type.
 */
public interface GeofenceHandler {
  void removeGeofences(Context context, SdkState sdkState);

  void registerCallback(Context context, TransitionCallback transitionCallback);

  void addGeofence(Context context, GPS gps, int radius, TransitionType transitionType,
      SdkState sdkState);

  PendingIntent createPendingIntent(Context context);
}
