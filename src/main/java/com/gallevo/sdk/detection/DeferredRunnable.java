/*
 * Runnable that, when run, hands its stored UserActivityManager to
 * UserActivityManager.restartIfRequested.
 */
package com.gallevo.sdk.detection;

class DeferredRunnable implements Runnable {
  final UserActivityManager service;

  DeferredRunnable(UserActivityManager service) {
    this.service = service;
  }

  @Override
  public void run() {
    UserActivityManager.restartIfRequested(service);
  }
}
