/*
 * Static entry points route SDK lifecycle notifications to one lazily created callback
 * broadcaster, and a handler consumes the resulting broadcast intents. Every routing method
 * obtains the shared instance through getManager, which creates it on first use under the class
 * lock, then calls a single broadcast method on it. handleIntent reads the action of a delivered
 * drive-start, drive-end, drive-analyzed or accident intent and deletes the matching pending
 * callback record from the data store and drive-info map. For accidents it instead records
 * callback latency and rebroadcasts the timing locally.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.DriveStartData;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripEventType;
import com.gallevo.sdk.detection.CollisionOrder;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.LocalBroadcaster;
import com.gallevo.sdk.detection.SdkCallbackDataStore;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.manager.DebugDataManager;
import com.gallevo.sdk.manager.DriveInfoHolder;
import com.gallevo.sdk.manager.GallevoCallbackBroadcaster;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Static access to the shared {@link com.gallevo.sdk.manager.DriveInfoHolder}, created lazily.
 */
public class ManagerFacade {

    /**
     * Shared instance; null until the first getManager call and never reset in this class.
     */
    private static DriveInfoHolder manager;

    /**
     * Synchronized so two threads arriving together cannot each create a broadcaster; the first
     * caller creates it and later callers receive that same object.
     */
    private static synchronized DriveInfoHolder getManager() {
        if (manager == null) {
            manager = new GallevoCallbackBroadcaster();
        }
        return manager;
    }

    /**
     * The GPS point is passed on as a drive-start broadcast for the trip.
     */
    public static void onGps(Context context, Trip trip, GPS gps) {
        // These casts hold because getManager only ever assigns a GallevoCallbackBroadcaster.
        GallevoCallbackBroadcaster gallevoCallbackBroadcaster = (GallevoCallbackBroadcaster) getManager();
        gallevoCallbackBroadcaster.broadcastDriveStart(context, trip, gps);
    }

    /**
     * Sends a trip-analyzed broadcast keyed by the trip's timestamp and the driver id.
     */
    public static void startTrip(Context context, Trip trip, String driverId) {
        ((GallevoCallbackBroadcaster) getManager()).broadcastTripAnalyzed(context, trip.timestamp, driverId);
    }

    public static void endTrip(Context context, Trip trip, String driverId) {
        ((GallevoCallbackBroadcaster) getManager()).broadcastTripEnd(context, trip.timestamp, driverId);
    }

    /**
     * Reads the field directly rather than through getManager, so asking never creates the
     * manager; true until another method here has run.
     */
    public static boolean isNotInitialized() {
        return manager == null;
    }

    /**
     * Besides creating the manager on first use, replays callbacks that were stored earlier but
     * not yet delivered.
     */
    public static void initManager(Context context) {
        GallevoCallbackBroadcaster gallevoCallbackBroadcaster = (GallevoCallbackBroadcaster) getManager();
        gallevoCallbackBroadcaster.broadcastPendingCallbacks(context);
    }

    public static void onAccidentInfo(Context context, AccidentInfo accidentInfo, CollisionOrder collisionOrder) {
        GallevoCallbackBroadcaster gallevoCallbackBroadcaster = (GallevoCallbackBroadcaster) getManager();
        gallevoCallbackBroadcaster.broadcastAccident(context, accidentInfo, collisionOrder);
    }

    public static void setState(Context context, boolean wasSdkSetup, boolean sdkStateChanged) {
        GallevoCallbackBroadcaster gallevoCallbackBroadcaster = (GallevoCallbackBroadcaster) getManager();
        gallevoCallbackBroadcaster.broadcastSettings(context, wasSdkSetup, sdkStateChanged);
    }

    public static void onEvent(Context context, Trip trip, Event event) {
        GallevoCallbackBroadcaster gallevoCallbackBroadcaster = (GallevoCallbackBroadcaster) getManager();
        gallevoCallbackBroadcaster.broadcastDriveResume(context, trip, event);
    }

    /**
     * An action matching none of the four strings does nothing beyond creating the manager.
     */
    public static void handleIntent(Context context, Intent intent) {
        // Makes sure the shared manager exists.
        getManager();
        AccidentInfo accidentInfo = null;
        if ("com.gallevo.sdk.drive_start".equals(intent.getAction())) {
            DataStore dataStore = DataStore.getInstance();
            DriveStartData driveStartData = "com.gallevo.sdk.drive_start".equals(intent.getAction())
                    ? (DriveStartData) intent.getParcelableExtra("data") : null;
            // The drive id travels as a string inside the parcel and is parsed to the long key the
            // callback store uses.
            long driveId = Long.parseLong(driveStartData.driveId);
            // With no data store or no callback store the deletion is skipped without any error.
            if (dataStore != null) {
                SdkCallbackDataStore callbackStore = dataStore.getCallbackStore();
                if (callbackStore != null) {
                    callbackStore.deleteCallback(driveId, TripEventType.TRIP_START);
                }
            }
        } else if ("com.gallevo.sdk.drive_end".equals(intent.getAction())) {
            // A missing timestamp extra becomes -1, and that value is then used as the key for
            // removal.
            long timestamp = intent.getLongExtra("data", -1);
            String driverId = intent.getStringExtra("driver_id");
            // The store is looked up for the driver named in the intent, whereas the drive-start
            // branch uses the default instance.
            DataStore dataStore = DataStore.forDriver(driverId);
            DriveInfoHolder.DriveInfoMap driveInfoMap = DriveInfoHolder.DriveInfoMap.INSTANCE;
            // The drive-info entry is removed before the store checks, so it goes even when the
            // driver has no data store.
            driveInfoMap.removeDriveInfo(timestamp, driverId, TripEventType.TRIP_END);
            if (dataStore == null) {
                return;
            }
            SdkCallbackDataStore callbackStore = dataStore.getCallbackStore();
            if (callbackStore == null) {
                return;
            }
            callbackStore.deleteCallback(timestamp, TripEventType.TRIP_END);
        } else if ("com.gallevo.sdk.drive_analyzed".equals(intent.getAction())) {
            long timestamp = intent.getLongExtra("data", -1);
            String driverId = intent.getStringExtra("driver_id");
            DataStore dataStore = DataStore.forDriver(driverId);
            DriveInfoHolder.DriveInfoMap driveInfoMap = DriveInfoHolder.DriveInfoMap.INSTANCE;
            driveInfoMap.removeDriveInfo(timestamp, driverId, TripEventType.TRIP_ANALYZED);
            if (dataStore == null) {
                return;
            }
            SdkCallbackDataStore callbackStore = dataStore.getCallbackStore();
            if (callbackStore == null) {
                return;
            }
            callbackStore.deleteCallback(timestamp, TripEventType.TRIP_ANALYZED);
        } else if ("com.gallevo.sdk.accident".equals(intent.getAction())) {
            // Both timestamps default to -1 when the extras are absent and are passed on
            // unchanged.
            long callbackStartTimestamp = intent.getLongExtra("public_callback_start_timestamp_key", -1);
            long callbackEndTimestamp = intent.getLongExtra("public_callback_end_timestamp_key", -1);
            if ("com.gallevo.sdk.accident".equals(intent.getAction())) {
                accidentInfo = (AccidentInfo) intent.getParcelableExtra("data");
            }
            CollisionOrder callbackType = SdkUtils.getAccidentCallbackType(intent);
            // Latency is saved to debug data only while an SDK instance exists; the local
            // broadcast below is sent either way.
            GallevoImpl gallevoImpl = GallevoImpl.currentInstance();
            if (gallevoImpl != null) {
                DebugDataManager debugDataManager = gallevoImpl.getDebugDataManager();
                debugDataManager.saveAccidentCallbackDelay(Long.parseLong(accidentInfo.label), accidentInfo.timestampMillis, callbackStartTimestamp, callbackEndTimestamp, SdkUtils.getAccidentCallbackType(intent));
            }
            long accidentTimestamp = accidentInfo.timestampMillis;
            // Rebroadcast within the process so local listeners get the callback start, end, type
            // and the accident's own timestamp.
            Intent collisionLatencyCallbackEventIntent = new Intent("collision_latency_callback_event");
            collisionLatencyCallbackEventIntent.putExtra("callback_start_timestamp", callbackStartTimestamp);
            collisionLatencyCallbackEventIntent.putExtra("callback_end_timestamp", callbackEndTimestamp);
            collisionLatencyCallbackEventIntent.putExtra("callback_type", callbackType.getValue());
            collisionLatencyCallbackEventIntent.putExtra("event_timestamp", accidentTimestamp);
            LocalBroadcaster.getInstance(context).sendBroadcast(collisionLatencyCallbackEventIntent);
        }
    }

}
