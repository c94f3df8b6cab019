/*
 * Shared callback for stopping activity updates that only logs whether the stop worked, adding the
 * result's message on failure. HmsActivityManager passes INSTANCE when updates had been started.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.utilities.Logger;

final class StopActivityCallback implements SdkState {
  public static final StopActivityCallback INSTANCE = new StopActivityCallback();
  
  @Override
  public final void onCompletion(OperationResult result) {
    if (result.isSuccess()) {
      Logger.d("HmsActivityManager$stopActivityUpdates$1", "onCompletion", "stopped HMS activity updates successfully");
      return;
    } 
    String tag = "HmsActivityManager$stopActivityUpdates$1";
    Logger.d(tag, "onCompletion", "failed to stop HMS activity updates " + result.getMessage());
  }
}
