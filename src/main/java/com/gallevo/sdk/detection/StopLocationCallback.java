/*
 * A stateless shared SdkState callback that only logs whether removing HMS location updates
 * succeeded, adding the failure message when it did not. The single INSTANCE is reused by every
 * stop call.
 */
package com.gallevo.sdk.detection;

import kotlin.jvm.internal.Intrinsics;
import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.utilities.Logger;

final class StopLocationCallback implements SdkState {

    public static final StopLocationCallback INSTANCE = new StopLocationCallback();
    
    StopLocationCallback() {
    }

    @Override
    public final void onCompletion(OperationResult result) {
        Intrinsics.checkNotNullExpressionValue(result, "result");
        if (result.isSuccess()) {
            Logger.log("HmsLocationUpdateManager$stopLocationUpdates$1", "onCompletion", "stopped HMS location updates successfully");
            return;
        }
        Logger.log("HmsLocationUpdateManager$stopLocationUpdates$1", "onCompletion", "failed to stop HMS location updates " + result.getMessage());
    }
}
