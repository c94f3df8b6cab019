/*
 * Finishes GeofenceManager.onAction once the last-known-location request completes. It turns the
 * result into a GPS fix, falling back to the fix last saved in the data store, then picks the
 * radius, maps the transition and registers the geofence through GeofenceManager.addGeofences, all
 * on the background handler. geofenceManager supplies the context and the saved fix, while manager
 * builds and registers the geofence; onAction passes one instance for both.
 */
package com.gallevo.sdk.manager;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.gallevo.sdk.manager.transition.TransitionType;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

public final class LastLocationCallback<TResult> implements OnCompleteListener<Location> {
    final GeofenceManager geofenceManager;
    final GeofenceManager manager;
    /**
     * When true, the radius follows the fix's raw speed; otherwise it is a fixed 200.
     */
    final boolean useSpeedRadius;
    /**
     * Sets both the geofence's transition and the request's initial trigger.
     */
    final TransitionType transitionType;

    public LastLocationCallback(GeofenceManager geofenceManager, GeofenceManager manager, boolean useSpeedRadius, TransitionType transitionType) {
        this.geofenceManager = geofenceManager;
        this.manager = manager;
        this.useSpeedRadius = useSpeedRadius;
        this.transitionType = transitionType;
    }

    @Override
    public final void onComplete(Task<Location> task) {
        Ref.ObjectRef<Location> locationRef = new Ref.ObjectRef<>();
        // Stays null unless task.isSuccessful() holds. A null location falls back to the GPS last saved in
        // the data store.
        locationRef.element = null;
        if (task.isSuccessful()) {
            // A successful task can still yield null when no location is cached.
            locationRef.element = task.getResult();
        }
        // The data store read and the registration run on the background handler, not on the
        // completion thread.
        BackgroundHandlers.post(GeofenceManager.getContext(this.geofenceManager), new Runnable() {
            @Override
            public final void run() {
                Location location = locationRef.element;
                GPS gps;
                if (location == null) {
                    Logger.d("GeofenceManager$addGeofence$$inlined$withLastKnownGps$1$1", "run", "Last known location is null, fetching from data store");
                    GallevoImpl currentInstance = GallevoImpl.currentInstance();
                    DataStore dataStore = currentInstance.getDataStore();
                    gps = LastLocationCallback.this.geofenceManager.getLastSavedGps(dataStore);
                } else {
                    gps = SdkUtils.toSmoothedGps(location);
                }
                if (gps == null) {
                    Logger.d("GeofenceManager$addGeofence$$inlined$withLastKnownGps$1$1", "run", "The last known gps is null, skipping geofence addition");
                    return;
                }
                // Radius follows the current speed while driving, otherwise a fixed 200
                int clampDuration = LastLocationCallback.this.useSpeedRadius ? LastLocationCallback.this.manager.clampDuration(gps.rawSpeed) : 200;

                // Ordinal mapping: TransitionType's first three constants become EXIT, ENTRY and
                // DWELL, and any other constant throws before anything is registered.
                int ordinal = LastLocationCallback.this.transitionType.ordinal();
                GeofenceManager.GeofenceTransition geofenceTransition;
                if (ordinal == 0) {
                    geofenceTransition = GeofenceManager.GeofenceTransition.EXIT;
                } else if (ordinal == 1) {
                    geofenceTransition = GeofenceManager.GeofenceTransition.ENTRY;
                } else if (ordinal == 2) {
                    geofenceTransition = GeofenceManager.GeofenceTransition.DWELL;
                } else {
                    throw new NoWhenBranchMatchedException();
                }
                // The int from clampDuration, or 200, becomes the circle's radius in metres.
                List<Geofence> geofences = CollectionsKt.listOf(GeofenceManager.createGeofence(LastLocationCallback.this.manager, gps.latitude, gps.longitude, geofenceTransition, clampDuration));

                GeofenceManager geofenceManager = LastLocationCallback.this.manager;
                // The same mapping runs again, so the initial trigger always equals the geofence's
                // transition.
                int triggerOrdinal = LastLocationCallback.this.transitionType.ordinal();
                GeofenceManager.GeofenceTransition initialTrigger;
                if (triggerOrdinal == 0) {
                    initialTrigger = GeofenceManager.GeofenceTransition.EXIT;
                } else if (triggerOrdinal == 1) {
                    initialTrigger = GeofenceManager.GeofenceTransition.ENTRY;
                } else if (triggerOrdinal == 2) {
                    initialTrigger = GeofenceManager.GeofenceTransition.DWELL;
                } else {
                    throw new NoWhenBranchMatchedException();
                }
                // If a request is in flight, addGeofences only queues ADD and drops this list; the
                // replay then builds a new geofence through onAction.
                GeofenceManager.addGeofences(geofenceManager, geofences, initialTrigger);
            }
        });
    }
}
