/*
 * A stateless shared SdkState callback that only logs whether flushing HMS location updates during
 * teardown succeeded, adding the failure message on failure. Every teardown call reuses the one
 * INSTANCE, so it carries no per-call state.
 */
package com.gallevo.sdk.detection;

import kotlin.jvm.internal.Intrinsics;
import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.utilities.Logger;

final class TeardownLocationCallback implements SdkState {

    public static final TeardownLocationCallback INSTANCE = new TeardownLocationCallback();
    
    TeardownLocationCallback() {
    }

    @Override
    public final void onCompletion(OperationResult result) {
        Intrinsics.checkNotNullExpressionValue(result, "result");
        if (result.isSuccess()) {
            Logger.log("HmsLocationUpdateManager$teardownLocationUpdates$1", "onCompletion", "teardown HMS location updates successful");
            return;
        }
        Logger.log("HmsLocationUpdateManager$teardownLocationUpdates$1", "onCompletion", "failed to teardown HMS location updates" + result.getMessage());
    }
}
