/*
 * Stands in for a BaseManager where no detection work should happen: every callback returns at
 * once without using its arguments, and getPendingIntent returns null, so a caller that registers
 * that intent must handle null.
 */
package com.gallevo.sdk.detection;

import android.app.PendingIntent;
import android.content.Context;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.manager.BaseManager;
import com.gallevo.sdk.manager.transition.TransitionType;

public final class NoOpDetectionListener extends BaseManager {

  @Override
  public void onGpsUpdate(Context context, GPS gps) {
  }

  @Override
  public void startMonitoring(Context context) {
  }

  @Override
  public void removeGeofences() {
  }

  @Override
  public void onAction(Context context, TransitionType transitionType, boolean isOnInit) {
  }

  @Override
  public void onGpsUpdateWithAction(Context context, GPS gps, TransitionType type) {
  }

  @Override
  public PendingIntent getPendingIntent(Context context) {
    return null;
  }

  @Override
  public void addGeofenceAfterTripEnd() {
  }

  @Override
  public void stopMonitoring(Context context) {
  }
}
