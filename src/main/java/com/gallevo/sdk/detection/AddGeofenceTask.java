/*
 * Runnable that HmsGeofenceManager.onAction posts to a background handler. It carries the manager,
 * context, radius flag and transition type. When it runs, it asks the geofence service for a
 * location callback, so the geofence itself is created later in AddGeofenceLocationCallback.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.manager.transition.GeofenceHandler;
import com.gallevo.sdk.manager.transition.TransitionType;

final class AddGeofenceTask implements Runnable{
    final HmsGeofenceManager hmsGeofenceManager;
    final Context context;
    final boolean useSpeedBasedRadius;
    final TransitionType transitionType;

    AddGeofenceTask(HmsGeofenceManager hmsGeofenceManager, Context context, boolean useSpeedBasedRadius, TransitionType transitionType) {
        this.hmsGeofenceManager = hmsGeofenceManager;
        this.context = context;
        this.useSpeedBasedRadius = useSpeedBasedRadius;
        this.transitionType = transitionType;
    }

    @Override
    public final void run() {
        GeofenceHandler geofenceHandler = HmsGeofenceManager.getGeofenceService(hmsGeofenceManager);
        Context context = this.context;

        // The callback keeps a reference to this task so it can read the radius flag and
        // transition type when the location arrives.
        geofenceHandler.registerCallback(context, new AddGeofenceLocationCallback(this));
    }
}
