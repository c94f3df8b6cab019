package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.manager.ManagerLifecycle;

import kotlin.jvm.internal.Intrinsics;

/**
 * Does nothing: it always reports disabled, and start and stop only require a non-null context.
 */
public final class DefaultTripListener implements ManagerLifecycle {

  @Override
  public void start(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
  }

  @Override
  public boolean isEnabled(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return false;
  }

  @Override
  public void stop(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
  }
}
