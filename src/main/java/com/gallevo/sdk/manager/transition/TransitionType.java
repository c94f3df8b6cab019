package com.gallevo.sdk.manager.transition;

/**
 * Transition kinds passed to the geofence manager's GPS and action callbacks.
 */
public enum TransitionType {
  EXIT,
  ENTRY,
  DWELL
}
