/*
 * Mutable holder for a configuration plus active and paused flags.
 */
package com.gallevo.sdk;

public class TrackingState {
  public GallevoConfiguration state = null;
  public boolean isActive = false;
  public boolean isPaused = false;
}
