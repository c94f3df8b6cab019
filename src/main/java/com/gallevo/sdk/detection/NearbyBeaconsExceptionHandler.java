package com.gallevo.sdk.detection;

import com.gallevo.sdk.utilities.Logger;

import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * An exception handler for all uncaught exceptions in the coroutines for scanning nearby beacons.
 * <br /><br />Just logs these exceptions and continues.
 */
public final class NearbyBeaconsExceptionHandler
        extends h.y.a
        implements CoroutineExceptionHandler {

  /**
   * The key is passed straight to the superclass.
   */
  public NearbyBeaconsExceptionHandler(h.y.g_2.c_2 key) {
    super(key);
  }

  @Override
  public void handleException(h.y.g_2 context, Throwable exception) {
    // Only logs; nothing is rethrown. A null exception message appends the text "null".
    Logger.e(
        "NearbyBeaconsScanner$initCoroutineContext$$inlined$CoroutineExceptionHandler$1",
        "handleException",
        exception,
        "Error in nearby beacon scanner: " + exception.getMessage());
  }
}
