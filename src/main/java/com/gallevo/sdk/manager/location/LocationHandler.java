package com.gallevo.sdk.manager.location;

import android.location.Location;

import com.gallevo.sdk.manager.transition.StopCallback;

/**
 * Receives the locations of a location request and is told when the updates stop.
 */
public interface LocationHandler extends StopCallback {
  void processLocation(Location location);
}
