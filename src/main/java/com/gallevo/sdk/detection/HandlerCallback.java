/*
 * Wraps a beacon scan callback so that the wrapped listener runs later from the handler's queue,
 * after onComplete has already returned.
 */
package com.gallevo.sdk.detection;

import android.os.Handler;

import com.gallevo.sdk.BeaconIdentity;
import com.gallevo.sdk.NearbyBeaconsCallback;
import com.gallevo.sdk.ScanStatus;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.List;

/**
 * Forwards scan results to the wrapped listener on the handler from
 * SdkUtils.createMainHandler() instead of the calling thread.
 */
public final class HandlerCallback implements NearbyBeaconsCallback {
    private final NearbyBeaconsCallback listener;
    private final Handler handler;

    public HandlerCallback(NearbyBeaconsCallback listener) {
        this.listener = listener;
        this.handler = SdkUtils.createMainHandler();
    }

    public final NearbyBeaconsCallback getListener() {
        return this.listener;
    }

    @Override
    public void onComplete(ScanStatus result, List<BeaconIdentity> nearbyBeaconList) {
        // With no wrapped listener, results are dropped and nothing is posted.
        if (this.listener == null) {
            return;
        }
        // result and nearbyBeaconList are handed over by reference, so any change the caller makes
        // to the list before the posted task runs is visible to the listener.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                HandlerCallback.this.getListener().onComplete(result, nearbyBeaconList);
            }
        });
    }
}
