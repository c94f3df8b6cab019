package com.gallevo.sdk;

/**
 * Receives the SDK's tracking state.
 */
public interface StateCallback {
  void onState(TrackingState state);
}
