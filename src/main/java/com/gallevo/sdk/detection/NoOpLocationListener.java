package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.manager.ServiceLifecycle;

/**
 * teardown, stop and setInterval do nothing. start always returns false, as no updates are
 * started.
 */
public final class NoOpLocationListener implements ServiceLifecycle {

  @Override
  public void teardown(Context context) {
  }

  @Override
  public void stop(Context context) {
  }

  @Override
  public void setInterval(long interval) {
  }

  @Override
  public boolean start(Context context) {
    return false;
  }
}
