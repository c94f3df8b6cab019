package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.manager.ServiceLifecycle;

/**
 * start, stop and setInterval do nothing. isRunning always returns false, so callers always see
 * this listener as stopped.
 */
public final class NoOpLocationListener implements ServiceLifecycle {

  @Override
  public void start(Context context) {
  }

  @Override
  public void stop(Context context) {
  }

  @Override
  public void setInterval(long interval) {
  }

  @Override
  public boolean isRunning(Context context) {
    return false;
  }
}
