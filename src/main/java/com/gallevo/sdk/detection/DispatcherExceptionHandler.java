/*
 * Coroutine exception handler that logs an uncaught coroutine failure and its message under a
 * fixed dispatcher tag. The handler dispatcher builds it with CoroutineExceptionHandler.Key so its
 * coroutine context can find it.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.utilities.Logger;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class DispatcherExceptionHandler extends AbstractCoroutineContextElement implements
    CoroutineExceptionHandler {

  public DispatcherExceptionHandler(CoroutineContext.Key<?> key) {
    super(key);
  }

  @Override
  public void handleException(CoroutineContext context, Throwable exception) {
    Logger.e(
        "GallevoHandlerDispatcher$$special$$inlined$CoroutineExceptionHandler$1", "handleException",
        exception, "Error in GallevoHandlerDispatcher: "
            + exception.getMessage());
  }
}
