/*
 * Registers one circular geofence around the device's last known position with Play services
 * geofencing, removes it again, and stores breach data in the Gallevo data store. Add and remove
 * requests run one at a time: pending marks a request in flight, a call made meanwhile only sets
 * queuedAction, and onComplete later clears pending on a background handler and replays that
 * action. The position comes from the fused location client's last location, falling back to the
 * GPS last saved in the data store. onAction hands that work to LastLocationCallback, while
 * addGeofenceAfterTripEnd does it inline with a fixed radius. Each geofence uses the same request
 * id and one broadcast PendingIntent to GeofenceReceiver with request code 101.
 */
package com.gallevo.sdk.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.gallevo.sdk.manager.transition.TransitionType;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GeofenceBreach;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.receiver.GeofenceReceiver;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

public class GeofenceManager extends BaseManager implements OnCompleteListener<Void> {
    private final Context context;
    private final GeofencingClient geofencingClient;

    /**
     * Operation in flight; it is read only for log messages in onComplete and is reset to NONE
     * after each completion.
     */
    private UpdateAction currentAction;
    /**
     * True from the start of an add or remove until the runnable posted by onComplete runs.
     */
    private boolean pending;
    /**
     * Holds one deferred action, and a later call overwrites an earlier one, so ADD then REMOVE
     * during one request replays only REMOVE. A queued ADD keeps no geofence list; the replay
     * builds a fresh one through onAction.
     */
    private UpdateAction queuedAction;

    public static final Companion Companion = new Companion();

    /**
     * Each value is a Geofence transition constant. getValue serves both as the geofence's
     * transition type and as the request's initial trigger, which works because Play services
     * gives the initial trigger constants the same numbers (enter 1, exit 2, dwell 4).
     */
    public enum GeofenceTransition {
        EXIT(Geofence.GEOFENCE_TRANSITION_EXIT),
        ENTRY(Geofence.GEOFENCE_TRANSITION_ENTER),
        DWELL(Geofence.GEOFENCE_TRANSITION_DWELL);

        public static final Companion Companion = new Companion();

        private final int value;

        GeofenceTransition(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        public static final class Companion {
            private Companion() {
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Starts idle, with nothing pending and nothing queued.
     */
    public GeofenceManager(Context context) {
        this.context = context;
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        this.geofencingClient = geofencingClient;
        currentAction = UpdateAction.NONE;
        this.queuedAction = UpdateAction.NONE;
    }

    /**
     * These static accessors let the posted runnables and LastLocationCallback read and write the
     * private state.
     */
    public static final Context getContext(GeofenceManager manager) {
        return manager.context;
    }

    public static final void setCurrentAction(GeofenceManager manager, UpdateAction action) {
        manager.currentAction = action;
    }

    public static final void setPending(GeofenceManager manager, boolean pending) {
        manager.pending = pending;
    }

    public static final UpdateAction getQueuedAction(GeofenceManager manager) {
        return manager.queuedAction;
    }

    public static final void setQueuedAction(GeofenceManager manager, UpdateAction action) {
        manager.queuedAction = action;
    }

    /**
     * Uses the same request code and receiver intent as getPendingIntent and stopMonitoring, so
     * all three refer to one broadcast. The removal in removeGeofences relies on this match.
     */
    private final PendingIntent createPendingIntent() {
        // FLAG_UPDATE_CURRENT returns the existing broadcast if one matches, and otherwise creates
        // it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 101, new Intent(this.context, GeofenceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Builds a circle of radius metres around lat and lng that fires only on the given transition.
     * The fixed request id means that registering again replaces the earlier geofence rather than
     * adding a second one.
     */
    public static final Geofence createGeofence(GeofenceManager manager, double lat, double lng, GeofenceTransition transitionType, int radius) {
        Logger.d("GeofenceManager", "getGeofence", "Creating geofence at latitude: %f, longitude: %f with radius: %d and transition type: %s", lat, lng, radius, transitionType.name());
        // An expiration of -1 keeps the geofence until it is removed
        Geofence build = new Geofence.Builder().setCircularRegion(lat, lng, radius).setTransitionTypes(transitionType.getValue()).setRequestId("com.gallevo.sdk.geofence").setExpirationDuration(-1L).build();
        return build;
    }

    public static final void addGeofences(GeofenceManager manager, List<Geofence> list, GeofenceTransition transitionType) {
        // Another request is in flight; run this one once it completes
        if (manager.pending) {
            manager.queuedAction = UpdateAction.ADD;
            return;
        }
        // The timestamp is recorded before the request finishes. onComplete resets it to -1 if the
        // add fails, and removeGeofences also sets it to -1, so any other value means the last add
        // is not known to have failed or been removed.
        GallevoPreferences.getInstance(manager.context).setLastGeofenceAdditionTimestamp(Clock.now());
        manager.pending = true;
        manager.currentAction = UpdateAction.ADD;
        Logger.d("GeofenceManager", "addGeofences", "Adding list of Geofences");
        GeofencingRequest build = new GeofencingRequest.Builder().addGeofences(list).setInitialTrigger(transitionType.getValue()).build();
        // The result reaches onComplete on this instance, which is what frees pending.
        manager.geofencingClient.addGeofences(build, manager.createPendingIntent()).addOnCompleteListener(manager);
    }

    @Override // com.gallevo.sdk.manager.BaseManager
    public PendingIntent getPendingIntent(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 101, new Intent(context, GeofenceReceiver.class), PendingIntent.FLAG_NO_CREATE);
        return pendingIntent;
    }

    @Override // com.gallevo.sdk.manager.BaseManager
    public void addGeofenceAfterTripEnd() {
        // Without location permission the drive state manager is told and nothing is registered.
        if (!DeviceUtils.hasLocationPermission(this.context)) {
            GallevoImpl currentInstance = GallevoImpl.currentInstance();
            currentInstance.getDriveStateManager().onPermissionChanged(this.context);
            Logger.d("GeofenceManager", "addGeofenceAfterTripEnd", "Location permission not granted, not adding geofences after trip end");
            return;
        }
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this.context);
        final GeofenceManager self = this;
        locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public final void onComplete(Task<Location> task) {
                Ref.ObjectRef<Location> locationRef = new Ref.ObjectRef<>();
                // Stays null unless task.isSuccessful() holds. A null location falls back to the GPS last
                // saved in the data store.
                locationRef.element = null;
                // A successful task can still give a null location when the device has none
                // cached.
                if (task.isSuccessful()) {
                    locationRef.element = task.getResult();
                }
                // The data store read and the registration run on the background handler, not on
                // the completion thread.
                BackgroundHandlers.post(GeofenceManager.this.context, new Runnable() {
                    @Override
                    public final void run() {
                        Location location = locationRef.element;
                        GPS gps = null;
                        if (location == null) {
                            Logger.d("GeofenceManager$addGeofenceAfterTripEnd$$inlined$withLastKnownGps$1$1", "run", "Last known location is null, fetching from data store");
                            GeofenceManager geofenceManager = GeofenceManager.this;
                            GallevoImpl currentInstance = GallevoImpl.currentInstance();
                            DataStore dataStore = currentInstance.getDataStore();
                            gps = geofenceManager.getLastSavedGps(dataStore);
                        } else {
                            gps = SdkUtils.toSmoothedGps(location);
                        }
                        Logger.d("GeofenceManager$addGeofenceAfterTripEnd$$inlined$withLastKnownGps$1$1", "run", "Adding geofence after trip end");
                        if (gps == null) {
                            Logger.d("GeofenceManager$addGeofenceAfterTripEnd$$inlined$withLastKnownGps$1$1", "run", "The last known gps is null, skipping geofence addition");
                            return;
                        }
                        // EXIT serves both as the geofence transition and as the initial trigger.
                        GeofenceTransition geofenceTransition = GeofenceTransition.EXIT;
                        List<Geofence> geofences = CollectionsKt.listOf(GeofenceManager.createGeofence(self, gps.latitude, gps.longitude, geofenceTransition, 200));
                        GeofenceManager.addGeofences(self, geofences, geofenceTransition);
                    }
                });
            }
        });
    }

    @Override // com.gallevo.sdk.manager.BaseManager
    public void onGpsUpdate(Context context, GPS gps) {
        // Skipped when no GallevoImpl exists for this context.
        GallevoImpl instance = GallevoImpl.getInstance(context);
        if (instance == null) {
            Logger.d("GeofenceManager", "saveGeofenceBreachLocation", "GallevoImpl is null, skipping geofence breach location save in dataStore");
            return;
        }
        DataStore dataStore = instance.getDataStore();
        // Stores the fix as a data point, then flags a breach as pending for later handling.
        dataStore.insertDataPoint(gps, true);
        dataStore.setGeofenceBreachPending(true);
    }

    @Override // com.gallevo.sdk.manager.BaseManager
    public void onGpsUpdateWithAction(Context context, GPS gps, TransitionType transitionType) {
        GallevoImpl instance = GallevoImpl.getInstance(context);
        if (instance == null) {
            Logger.d("GeofenceManager", "saveGpsAsGeofenceBreach", "GallevoImpl is null, skipping saving geofence breach in dataStore");
            return;
        }
        DataStore dataStore = instance.getDataStore();
        // The mapping goes by ordinal position: TransitionType's first three constants become
        // EXIT, ENTRY and DWELL, and any further constant throws. Reordering TransitionType
        // changes what gets recorded.
        int ordinal = transitionType.ordinal();
        GeofenceTransition geofenceTransition;
        if (ordinal == 0) {
            geofenceTransition = GeofenceTransition.EXIT;
        } else if (ordinal == 1) {
            geofenceTransition = GeofenceTransition.ENTRY;
        } else if (ordinal == 2) {
            geofenceTransition = GeofenceTransition.DWELL;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        GeofenceBreach fromGps = GeofenceBreach.fromGps(gps, geofenceTransition);
        fromGps.receivedAtTimestamp = Clock.now();
        dataStore.saveGeofenceBreach(fromGps);
        dataStore.setGeofenceBreachPending(true);
    }

    @Override // com.gallevo.sdk.manager.BaseManager
    public void onAction(Context context, TransitionType transitionType, boolean useSpeedRadius) {
        if (!DeviceUtils.hasLocationPermission(context)) {
            GallevoImpl currentInstance = GallevoImpl.currentInstance();
            currentInstance.getDriveStateManager().onPermissionChanged(context);
            Logger.d("GeofenceManager", "addGeofence", "Location permission not granted, not adding geofences");
            return;
        }
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this.context);
        locationClient.getLastLocation().addOnCompleteListener(new LastLocationCallback<>(this, this, useSpeedRadius, transitionType));
    }

    @Override // com.gallevo.sdk.manager.BaseManager
    public void startMonitoring(Context context) {
        Logger.d("GeofenceManager", "startMonitoring", "Starting geofence monitoring");
        GallevoImpl currentInstance = GallevoImpl.currentInstance();
        TransitionType transitionType = TransitionType.EXIT;
        // The speed-based radius is used only while a trip manager is present.
        onAction(context, transitionType, currentInstance.getTripManager() != null);
    }

    @Override // com.gallevo.sdk.manager.BaseManager
    public void removeGeofences() {
        if (this.pending) {
            this.queuedAction = UpdateAction.REMOVE;
            return;
        }
        Logger.d("GeofenceManager", "removeGeofences", "Removing all geofences");
        GallevoPreferences.getInstance(this.context).setLastGeofenceAdditionTimestamp(-1L);
        this.pending = true;
        this.currentAction = UpdateAction.REMOVE;
        this.geofencingClient.removeGeofences(createPendingIntent()).addOnCompleteListener(this);
    }

    @Override // com.gallevo.sdk.manager.BaseManager
    public void stopMonitoring(Context context) {
        Logger.d("GeofenceManager", "stopMonitoring", "Stopping geofence monitoring");
        // removeGeofences may only queue the removal if a request is pending, but the broadcast
        // below is cancelled right away.
        removeGeofences();
        // FLAG_NO_CREATE gives null when no matching intent exists, and then there is nothing to
        // cancel.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 101, new Intent(context, GeofenceReceiver.class), PendingIntent.FLAG_NO_CREATE);
        if (broadcast != null) {
            broadcast.cancel();
        }
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            Logger.d("GeofenceManager", "onComplete", "Geofence %s success", this.currentAction.name());
        } else {
            Exception exception = task.getException();
            if (exception instanceof ApiException) {
                Logger.d("GeofenceManager", "onComplete", "Geofence %s failure due to %s", this.currentAction.name(), GeofenceStatusCodes.getStatusCodeString(((ApiException) exception).getStatusCode()));
            } else {
                Logger.e("GeofenceManager", "onComplete", exception, "Geofence %s failed due to unknown geofence error", this.currentAction.name());
            }
            GallevoPreferences.getInstance(this.context).setLastGeofenceAdditionTimestamp(-1L);
        }
        // Posted so that the state changes and the replay run on the background handler, where the
        // location callbacks also run.
        BackgroundHandlers.post(this.context, new Runnable() {
            @Override
            public final void run() {
                GeofenceManager.setCurrentAction(GeofenceManager.this, UpdateAction.NONE);
                // pending is cleared before the replay so that onAction or removeGeofences starts a
                // new request instead of queuing again.
                GeofenceManager.setPending(GeofenceManager.this, false);
                // Run the request that was queued while this one was in flight
                if (GeofenceManager.getQueuedAction(GeofenceManager.this) == UpdateAction.ADD) {
                    GallevoImpl currentInstance = GallevoImpl.currentInstance();
                    GeofenceManager geofenceManager = GeofenceManager.this;
                    // A queued ADD replays as an EXIT geofence through onAction, using the speed
                    // radius only when a trip manager exists.
                    geofenceManager.onAction(GeofenceManager.getContext(geofenceManager), TransitionType.EXIT, currentInstance.getTripManager() != null);
                } else if (GeofenceManager.getQueuedAction(GeofenceManager.this) == UpdateAction.REMOVE) {
                    GeofenceManager.this.removeGeofences();
                }
                // Cleared only after the replay has read it. removeGeofences sets pending
                // synchronously, so a removal it starts is not affected by this reset.
                GeofenceManager.setQueuedAction(GeofenceManager.this, UpdateAction.NONE);
            }
        });
    }
}
