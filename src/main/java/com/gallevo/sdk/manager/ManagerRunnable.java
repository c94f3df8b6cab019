package com.gallevo.sdk.manager;

/**
 * {@link Runnable} that passes its owner to {@link LocationManager2#ensureConnected}.
 */
class ManagerRunnable implements Runnable {
  /**
   * Fixed at construction, so every run passes the same owner.
   */
  final LocationManager2 owner;

  ManagerRunnable(LocationManager2 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    LocationManager2.ensureConnected(owner);
  }
}
