/*
 * Drives an HMS geofence through GeofenceHandler and runs one add or remove at a time. Starting an
 * operation sets geofencesAdded as a busy flag and records currentState. A request that arrives
 * while busy is only stored in pendingState. The shared completion callback clears the flag and
 * replays the pending request on a background handler. Adds flow through onAction,
 * AddGeofenceTask, a location callback and createGeofence. Transition reports arrive through
 * onGpsUpdate and onGpsUpdateWithAction, which save them in the DataStore and mark a breach as
 * pending. The static accessors expose private state to the helper classes in this package.
 */
package com.gallevo.sdk.detection;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.gallevo.sdk.OperationResult;
import com.gallevo.sdk.SdkState;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GeofenceBreach;
import com.gallevo.sdk.manager.BaseManager;
import com.gallevo.sdk.manager.transition.GeofenceHandler;
import com.gallevo.sdk.manager.transition.TransitionCallback;
import com.gallevo.sdk.manager.transition.TransitionType;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HmsGeofenceManager extends BaseManager {
    private final GeofenceHandler geofenceService;
    private final Context context;
    /**
     * Set to true when either an add or a remove starts, and reset only by the completion
     * callback. It therefore means an operation is in flight, not that a geofence exists.
     */
    private boolean geofencesAdded;
    /**
     * Holds at most one queued request, and a later one overwrites an earlier one. For example, an
     * ADD followed by a REMOVE while busy replays only the REMOVE.
     */
    private BaseManager.UpdateAction pendingState;
    /**
     * Within this class, it is read only to name the operation in the completion logs.
     */
    private BaseManager.UpdateAction currentState;
    private final SdkState gallevoOperationCallback;

    public HmsGeofenceManager(Context context, GeofenceHandler hmsGeofenceService) {
        this.context = context;
        this.geofenceService = hmsGeofenceService;

        this.pendingState = BaseManager.UpdateAction.NONE;

        this.currentState = BaseManager.UpdateAction.NONE;

        // Shared completion callback for both add and remove. A failure sets the addition
        // timestamp to -1, the same value removeGeofences writes.
        gallevoOperationCallback = (new SdkState() {
            @Override
            public final void onCompletion(OperationResult result) {
                // Success needs no state change beyond the reset posted below.
                if (result.isSuccess()) {
                    Logger.d("HmsGeofenceManager$gallevoOperationCallback$1", "onCompletion",
                            "HMS Geofence %s success", getCurrentState(HmsGeofenceManager.this).name());
                } else {
                    Logger.d("HmsGeofenceManager$gallevoOperationCallback$1", "onCompletion", result.getMessage(),
                            "HMS Geofence %s failed", getCurrentState(HmsGeofenceManager.this).name());
                    GallevoPreferences preferences = GallevoPreferences.getInstance(getContext(HmsGeofenceManager.this));
                    preferences.setLastHmsGeofenceAdditionTimestamp(Long.valueOf(-1L));
                }

                // The reset and replay run on a background handler rather than on the thread that
                // delivered the completion.
                BackgroundHandlers.post(getContext(HmsGeofenceManager.this), (Runnable) (new Runnable() {
                    @Override
                    public final void run() {
                        // The busy flag is cleared before the pending request is replayed.
                        // Otherwise createGeofence or removeGeofences would see it set and only
                        // queue the request again.
                        setCurrentState(HmsGeofenceManager.this, BaseManager.UpdateAction.NONE);
                        setGeofencesAdded(HmsGeofenceManager.this, false);
                        // Carry out an add or remove that was requested while this operation was running
                        if (getPendingState(HmsGeofenceManager.this) == BaseManager.UpdateAction.ADD) {
                            // The replay always uses EXIT, and a speed-based radius whenever a
                            // trip manager exists. It does not use the transition type or radius
                            // of the request that was queued.
                            GallevoImpl gallevoImplInstance = GallevoImpl.currentInstance();
                            HmsGeofenceManager.this.onAction(getContext(HmsGeofenceManager.this), TransitionType.EXIT,
                                    gallevoImplInstance.getTripManager() != null);
                        } else {
                            if (getPendingState(HmsGeofenceManager.this) == BaseManager.UpdateAction.REMOVE) {
                                removeGeofences();
                            }
                        }
                        // For ADD, onAction only posts a task, so the pending state is cleared
                        // before that geofence is actually requested.
                        setPendingState(HmsGeofenceManager.this, BaseManager.UpdateAction.NONE);
                    }
                }));
            }
        });
    }

    public static final Context getContext(HmsGeofenceManager hms) {
        return hms.context;
    }

    /**
     * Returns the smoothed fix for a non-null location. Otherwise it returns the data store's last
     * saved GPS, which may itself be null, and callers skip the addition in that case.
     */
    public static final GPS getGps(HmsGeofenceManager hms, Location lastKnownLocation) {
        GPS gps;
        if (lastKnownLocation == null) {
            String logTag = "HmsGeofenceManager";
            Logger.d(logTag, "getGps", "Last known location is null, fetching from data store");
            GallevoImpl gallevoImplInstance = GallevoImpl.currentInstance();
            DataStore dataStore = gallevoImplInstance.getDataStore();
            gps = hms.getLastSavedGps(dataStore);
        } else {
            gps = SdkUtils.toSmoothedGps(lastKnownLocation);
        }

        return gps;
    }

    /**
     * Needs a non-null gps, since its coordinates are logged. While busy, only ADD is queued and
     * the arguments are discarded.
     */
    public static final void createGeofence(HmsGeofenceManager hms, GPS gps, int radius, TransitionType transitionType) {
        if (hms.geofencesAdded) {
            hms.pendingState = BaseManager.UpdateAction.ADD;
        } else {
            GallevoPreferences preferences = GallevoPreferences.getInstance(hms.context);
            // Written before the request is sent. A failed completion then overwrites it with -1.
            preferences.setLastHmsGeofenceAdditionTimestamp(Long.valueOf(Clock.now()));
            hms.geofencesAdded = true;
            hms.currentState = BaseManager.UpdateAction.ADD;
            String logTag = "HmsGeofenceManager";
            String message = "Adding list of HMS Geofences";
            Logger.d(logTag, "addGeofences", message);
            message = "Creating HMS geofence at latitude: %f, longitude: %f with radius: %d and transition type: %s";
            Logger.d(logTag, "addGeofences", message, gps.latitude, gps.longitude, radius, transitionType.name());
            GeofenceHandler geofenceHandler = hms.geofenceService;
            Context context = hms.context;
            SdkState callback = hms.gallevoOperationCallback;
            geofenceHandler.addGeofence(context, gps, radius, transitionType, callback);
        }
    }

    public static final void setCurrentState(HmsGeofenceManager hms, BaseManager.UpdateAction state) {
        hms.currentState = state;
    }

    public static final void setGeofencesAdded(HmsGeofenceManager hms, boolean geofencesAdded) {
        hms.geofencesAdded = geofencesAdded;
    }

    public static final BaseManager.UpdateAction getCurrentState(HmsGeofenceManager hms) {
        return hms.currentState;
    }

    public static final void setPendingState(HmsGeofenceManager hms, BaseManager.UpdateAction state) {
        hms.pendingState = state;
    }

    public static final GeofenceHandler getGeofenceService(HmsGeofenceManager hms) {
        return hms.geofenceService;
    }

    public static final BaseManager.UpdateAction getPendingState(HmsGeofenceManager hms) {
        return hms.pendingState;
    }

    @Override
    public PendingIntent getPendingIntent(Context context) {
        return this.geofenceService.createPendingIntent(context);
    }

    @Override
    public void addGeofenceAfterTripEnd() {
        // With permission, waits for a location and adds an EXIT geofence with the 200 m default
        // radius. Without permission, the drive state manager is told instead.
        if (DeviceUtils.hasLocationPermission(this.context)) {
            // Every call registers a new location callback with the service.
            this.geofenceService.registerCallback(this.context, (new TransitionCallback() {
                public void onLocationReceived(Location location) {
                    String logTag = "HmsGeofenceManager$addGeofenceAfterTripEnd$1";
                    GPS lastKnownGps = HmsGeofenceManager.getGps(HmsGeofenceManager.this, location);
                    Logger.d(logTag, "onLocationReceived", "Adding geofence after trip end");
                    if (lastKnownGps == null) {
                        Logger.d(logTag, "onLocationReceived", "The last known gps is null, skipping " + "geofence addition");
                    } else {
                        // default geofence radius in meters
                        createGeofence(HmsGeofenceManager.this, lastKnownGps, 200, TransitionType.EXIT);
                    }
                }
            }));
        } else {
            GallevoImpl gallevoImplInstance = GallevoImpl.currentInstance();
            gallevoImplInstance.getDriveStateManager().onPermissionChanged(context);
            String logTag = "HmsGeofenceManager";
            String message = "Location permission not granted, not adding geofences after trip " + "end";
            Logger.d(logTag, "addGeofenceAfterTripEnd", message);
        }
    }

    @Override
    public void onGpsUpdate(Context context, GPS gps) {
        GallevoImpl gallevoImplInstance = GallevoImpl.getInstance(context);
        if (gallevoImplInstance == null) {
            String methodName = "saveGeofenceBreachLocation";
            String methodNameNew = "GallevoImpl is null, skipping geofence breach location save in dataStore";
            Logger.d("HmsGeofenceManager", methodName, methodNameNew);
        } else {
            DataStore dataStore = gallevoImplInstance.getDataStore();
            dataStore.insertDataPoint(gps, true);
            dataStore.setGeofenceBreachPending(true);
        }
    }

    @Override
    public void onGpsUpdateWithAction(Context context, GPS gps, TransitionType transitionType) {
        GallevoImpl gallevoImplInstance = GallevoImpl.getInstance(context);
        if (gallevoImplInstance == null) {
            String methodName = "saveGpsAsGeofenceBreach";
            String methodLogStr = "GallevoImpl is null, skipping saving geofence breach in dataStore";
            Logger.d("HmsGeofenceManager", methodName, methodLogStr);
        } else {
            DataStore mDataStore = gallevoImplInstance.getDataStore();
            GeofenceBreach breach = new GeofenceBreach();
            breach.timestamp = gps.timestamp;
            JSONObject detail = new JSONObject(gps.asMapForUpload());

            try {
                detail.put("transitionType", transitionType.name());
                detail.put("source", "hms");
                String jsonDetails = detail.toString();
                breach.data = jsonDetails;
            } catch (JSONException e) {
                String methodName = "fromGps";
                String methodLogStr = "Failed to add details to GeofenceBreach JSON object";
                Logger.e("HmsGeofenceManager", methodName, e, methodLogStr);
                // If the details cannot be added, the breach is still saved, with an empty JSON
                // object as its data.
                String jsonDetails = (new JSONObject()).toString();
                breach.data = jsonDetails;
            }

            breach.receivedAtTimestamp = Clock.now();
            mDataStore.saveGeofenceBreach(breach);
            mDataStore.setGeofenceBreachPending(true);
        }
    }

    @Override
    public void onAction(Context context, TransitionType transitionType, boolean useSpeedBasedRadius) {
        if (DeviceUtils.hasLocationPermission(context)) {
            BackgroundHandlers.post(context, (new AddGeofenceTask(this, context, useSpeedBasedRadius, transitionType)));
        } else {
            GallevoImpl gallevoImplInstance = GallevoImpl.currentInstance();
            gallevoImplInstance.getDriveStateManager().onPermissionChanged(context);
            String methodName = "addGeofence";
            String methodLogStr = "Location permission not granted, not adding HMS geofences";
            Logger.d("HmsGeofenceManager", methodName, methodLogStr);
        }

    }

    @Override
    public void removeGeofences() {
        if (this.geofencesAdded) {
            this.pendingState = BaseManager.UpdateAction.REMOVE;
        } else {
            String logTag = "HmsGeofenceManager";
            Logger.d(logTag, "removeGeofences", "Removing all HMS geofences");
            GallevoPreferences prefs = GallevoPreferences.getInstance(this.context);
            // -1 marks that no geofence addition is in effect, the same value a failed operation
            // writes.
            prefs.setLastHmsGeofenceAdditionTimestamp(Long.valueOf(-1L));
            // Marks the manager busy during removal too, so an add requested meanwhile waits for
            // this removal's completion.
            this.geofencesAdded = true;
            this.currentState = BaseManager.UpdateAction.REMOVE;
            this.geofenceService.removeGeofences(this.context, this.gallevoOperationCallback);
        }
    }

    @Override
    public void stopMonitoring(Context context) {
        String logTag = "HmsGeofenceManager";
        String message = "Stopping HMS geofence monitoring";
        Logger.d(logTag, "stopMonitoring", message);
        // removeGeofences may only queue the removal, while the pending intent below is cancelled
        // at once.
        this.removeGeofences();
        // The service builds the pending intent, and it is cancelled only when one is returned.
        PendingIntent pendingIntent = this.geofenceService.createPendingIntent(context);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
    }

    @Override
    public void startMonitoring(Context context) {
        String logTag = "HmsGeofenceManager";
        String message = "Starting HMS geofence monitoring";
        Logger.d(logTag, "startMonitoring", message);
        GallevoImpl gallevoImplInstance = GallevoImpl.currentInstance();
        this.onAction(context, TransitionType.EXIT, gallevoImplInstance.getTripManager() != null);
    }
}
