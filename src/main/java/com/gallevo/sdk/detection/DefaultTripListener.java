package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.manager.ManagerLifecycle;

import kotlin.jvm.internal.Intrinsics;

/**
 * Does nothing: start always returns false, and stop and teardown only require a context.
 */
public final class DefaultTripListener implements ManagerLifecycle {

  @Override
  public void stop(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
  }

  @Override
  public boolean start(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return false;
  }

  @Override
  public void teardown(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
  }
}
