/*
 * Single no-argument hook passed to LocationRequester.requestLocationUpdates.
 */
package com.gallevo.sdk.manager.transition;

public interface StopCallback {
  void handleStop();
}
