package com.gallevo.sdk.manager;

/**
 * {@link Runnable} that passes its owner to {@link FusedLocationManager#ensureConnected}.
 */
class ManagerRunnable implements Runnable {
  /**
   * Fixed at construction, so every run passes the same owner.
   */
  final FusedLocationManager owner;

  ManagerRunnable(FusedLocationManager owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    FusedLocationManager.ensureConnected(owner);
  }
}
