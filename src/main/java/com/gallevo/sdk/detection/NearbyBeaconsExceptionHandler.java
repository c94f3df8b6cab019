package com.gallevo.sdk.detection;

import com.gallevo.sdk.utilities.Logger;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * An exception handler for all uncaught exceptions in the coroutines for scanning nearby beacons.
 * <br /><br />Just logs these exceptions and continues.
 */
public final class NearbyBeaconsExceptionHandler
        extends AbstractCoroutineContextElement
        implements CoroutineExceptionHandler {

  /**
   * The key is passed straight to the superclass.
   */
  public NearbyBeaconsExceptionHandler(CoroutineContext.Key<?> key) {
    super(key);
  }

  @Override
  public void handleException(CoroutineContext context, Throwable exception) {
    // Only logs; nothing is rethrown. A null exception message appends the text "null".
    Logger.e(
        "NearbyBeaconsScanner$initCoroutineContext$$inlined$CoroutineExceptionHandler$1",
        "handleException",
        exception,
        "Error in nearby beacon scanner: " + exception.getMessage());
  }
}
