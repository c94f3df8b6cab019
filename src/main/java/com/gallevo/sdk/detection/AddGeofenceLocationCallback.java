/*
 * Turns a location reported by the geofence service into an HMS geofence for the AddGeofenceTask
 * that registered it. The location is resolved through HmsGeofenceManager.getGps, which falls back
 * to the last saved GPS when the location is null. The radius is then chosen from the task's flag,
 * and the request goes to createGeofence with the task's transition type.
 */
package com.gallevo.sdk.detection;

import android.location.Location;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.manager.transition.TransitionCallback;
import com.gallevo.sdk.utilities.Logger;

public final class AddGeofenceLocationCallback implements TransitionCallback {

    final AddGeofenceTask addGeofenceTask;

    AddGeofenceLocationCallback(AddGeofenceTask addGeofenceTask) {
        this.addGeofenceTask = addGeofenceTask;
    }

    public void onLocationReceived(Location location) {
        String logTag = "HmsGeofenceManager$addGeofence$1$1";

        GPS gps = HmsGeofenceManager.getGps(this.addGeofenceTask.hmsGeofenceManager, location);
        if (gps == null) {
            String message = "The last known gps is null, skipping HMS geofence addition";
            // A null GPS ends the attempt here, and nothing is retried or queued.
            Logger.d(logTag, "onLocationReceived", message);
        } else {
            boolean useSpeedBasedRadius = addGeofenceTask.useSpeedBasedRadius;
            HmsGeofenceManager hmsGeofenceManager = addGeofenceTask.hmsGeofenceManager;

            int radiusInMeters;
            if (useSpeedBasedRadius) {
                // The radius comes from clampDuration applied to the fix's raw speed rather than
                // the fixed 200 m.
                radiusInMeters = hmsGeofenceManager.clampDuration(gps.rawSpeed);
            } else {
                // default geofence radius in meters
                radiusInMeters = 200;
            }

            // If another add or remove is still running, createGeofence only marks an ADD as
            // pending. The gps, radius and transition type computed here are then dropped, and the
            // later replay fetches a fresh location through onAction.
            HmsGeofenceManager.createGeofence(addGeofenceTask.hmsGeofenceManager, gps, radiusInMeters, addGeofenceTask.transitionType);
        }

    }
}
