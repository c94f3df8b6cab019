/*
 * Shared callback for tearing down activity updates that only logs whether the teardown worked,
 * adding the result's message on failure. HmsActivityManager passes INSTANCE once updates have
 * started.
 */
package com.gallevo.sdk.detection;

import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.utilities.Logger;

final class TeardownActivityCallback implements SdkState {
  public static final TeardownActivityCallback INSTANCE = new TeardownActivityCallback();
  
  @Override
  public final void onCompletion(OperationResult result) {
    if (result.isSuccess()) {
      Logger.d("HmsActivityManager$teardownActivityUpdates$1", "onCompletion", "teardown HMS activity updates successful");
      return;
    } 
    Logger.d("HmsActivityManager$teardownActivityUpdates$1", "onCompletion", "failed to teardown HMS activity updates" + result.getMessage());
  }
}
