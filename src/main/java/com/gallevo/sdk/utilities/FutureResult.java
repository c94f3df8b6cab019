package com.gallevo.sdk.utilities;

import com.google.common.util.concurrent.AbstractFuture;

/**
 * A ListenableFuture that its creator completes with set.
 */
public final class FutureResult<T> extends AbstractFuture<T> {
  private FutureResult() {
  }

  public static <T> FutureResult<T> create() {
    return new FutureResult<>();
  }

  @Override
  public boolean set(T value) {
    return super.set(value);
  }
}
