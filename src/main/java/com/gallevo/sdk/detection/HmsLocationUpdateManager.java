/*
 * Drives HMS location updates through a LocationRequester and delivers fixes to a LocationHandler
 * on the shared background looper. start first broadcasts the current location-permission state,
 * then asks for updates at the interval fixed in the constructor. The active flag is set only
 * later, when the request callback reports success. Both stop and teardown do nothing until that
 * has happened. Otherwise stop removes the updates and teardown flushes them, and each then calls
 * handleStop.
 */
package com.gallevo.sdk.detection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.manager.ServiceLifecycle;
import com.gallevo.sdk.manager.location.LocationHandler;
import com.gallevo.sdk.manager.transition.LocationRequester;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;

public final class HmsLocationUpdateManager implements ServiceLifecycle{

    public static final Companion companion = new Companion(null);

    private final LocationHandler locationHandler;
    private final LocationRequester hmsLocationProvider;
    /**
     * Fixed at construction and passed unchanged to every requestLocationUpdates call; setInterval
     * does not alter it.
     */
    private final long intervalMillis;

    /**
     * Becomes true only inside the success callback of start. stop and teardown return early while
     * it is false.
     */
    private boolean active;

    public HmsLocationUpdateManager(LocationRequester hmsLocationProvider,LocationHandler locationHandler,long intervalMillis)
    {
        Intrinsics.checkNotNullParameter(hmsLocationProvider, "hmsLocationProvider");
        Intrinsics.checkNotNullParameter(locationHandler, "locationHandler");
        this.hmsLocationProvider = hmsLocationProvider;
        this.locationHandler = locationHandler;
        this.intervalMillis = intervalMillis;
    }


    @Override
    public void setInterval(long interval) {

    }
    @Override
    public void teardown(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!this.active) {
            return;
        }
        this.hmsLocationProvider.flushLocationUpdates(context, TeardownLocationCallback.INSTANCE);
        this.locationHandler.handleStop();
    }
    @Override
    public void stop(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!this.active) {
            return;
        }
        this.hmsLocationProvider.removeLocationUpdates(context, StopLocationCallback.INSTANCE);
        this.locationHandler.handleStop();
    }
    @Override
    public boolean start(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        boolean hasLocationPermission = DeviceUtils.hasLocationPermission(context);
        Intent locationPermissionChangedIntent= new Intent("com.gallevo.sdk.LOCATION_PERMISSION");
        locationPermissionChangedIntent.putExtra("LOCATION_PERMISSION_STATE_EXTRA_KEY", hasLocationPermission);
        LocalBroadcaster.getInstance(context).sendBroadcast(locationPermissionChangedIntent);
        if (!hasLocationPermission) {
            return false;
        }
        SdkState gallevoOperationCallback = new SdkState() {
            @Override
            public final void onCompletion(OperationResult result) {
                Intrinsics.checkNotNullExpressionValue(result, "result");
                if (result.isSuccess()) {
                    HmsLocationUpdateManager.setActive(HmsLocationUpdateManager.this, true);
                    Logger.log("HmsLocationUpdateManager$startLocationUpdates$gallevoOperationCallback$1", "onCompletion", "started HMS location updates successfully");
                    return;
                }
                Logger.log("HmsLocationUpdateManager$startLocationUpdates$gallevoOperationCallback$1", "onCompletion", "failed to start location activity updates " + result.getMessage());
            }
        };
        long intervalMillis = this.intervalMillis;
        LocationRequester hmsLocationProvider = this.hmsLocationProvider;
        Looper backgroundLooper = BackgroundHandlers.getLooper();
        Intrinsics.checkNotNullExpressionValue(backgroundLooper, "GallevoHandler.getLooper()");
        // The handler is passed as the fix receiver and the background looper as the delivery
        // thread, so location callbacks do not run on the caller's thread.
        hmsLocationProvider.requestLocationUpdates(context, intervalMillis, backgroundLooper, this.locationHandler, gallevoOperationCallback);
        return false;
    }

    /**
     * Static setter used by the anonymous start callback to flip the instance's active flag.
     */
    public static final void setActive(HmsLocationUpdateManager manager, boolean active) {
        manager.active = active;
    }

    
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    
}
