/*
 * Turns trip start, end, analyzed, resume, accident and settings notices into broadcasts for the
 * receiver class recorded in the preferences. Start, end and analyzed notices are also saved as
 * DataRecords in the driver's callback store before they go out, and broadcastPendingCallbacks
 * replays those records without saving them again. End and analyzed broadcasts carry only the trip
 * timestamp and driver id. The full drive info is first put in DriveInfoMap under those keys and
 * the callback type.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveResumeData;
import com.gallevo.sdk.DriveStartData;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GeoPoint2;
import com.gallevo.sdk.data.DataRecord;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripEventType;
import com.gallevo.sdk.detection.CollisionOrder;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.detection.SdkCallbackDataStore;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.List;

/**
 * Sends the SDK's callbacks to the application's {@link GallevoBroadcastReceiver} subclass. Drive
 * start, end and analyzed callbacks are stored until that receiver has handled them
 * (ManagerFacade.handleIntent deletes them), so broadcastPendingCallbacks sends again the ones a
 * process end interrupted. The stored data of a callback is the driver id.
 */
public class GallevoCallbackBroadcaster implements DriveInfoHolder {
    private static final String TAG = "GallevoCallbackBroadcaster";

    public void broadcastDriveStart(Context context, Trip trip, GPS gps) {
        // The start callback goes to the current driver's store, and it is saved before the send
        // so a record survives if the process ends mid-send.
        String driverId = GallevoPreferences.getInstance(context).getDriverId();
        saveCallback(DataStore.getInstance(), trip.timestamp, driverId, TripEventType.TRIP_START);
        sendDriveStart(context, trip.timestamp, gps);
    }

    public void broadcastTripEnd(Context context, long tripTimestamp, String driverId) {
        EstimatedDriveInfo driveInfo = new EstimatedDriveInfo();
        // A fresh EstimatedDriveInfo is filled by populateDriveInfo; store is true, so the record
        // is saved only if the trip was found.
        sendDriveInfo(context, tripTimestamp, driverId, TripEventType.TRIP_END, driveInfo, true);
    }

    public void broadcastTripAnalyzed(Context context, long tripTimestamp, String driverId) {
        AnalyzedDriveInfo driveInfo = new AnalyzedDriveInfo();
        // Same path as the end callback, with an AnalyzedDriveInfo and the analyzed type.
        sendDriveInfo(context, tripTimestamp, driverId, TripEventType.TRIP_ANALYZED, driveInfo, true);
    }

    public void broadcastDriveResume(Context context, Trip trip, Event event) {
        DriveResumeData resumeData = new DriveResumeData();
        // The drive id is the trip timestamp as a decimal string, e.g. a trip at 5000 gets "5000",
        // matching the start callback's id.
        resumeData.driveId = String.valueOf(trip.timestamp);
        resumeData.startTimeMillis = trip.timestamp;
        // The event is the missing trip section: the gap between the last known fix and the resume.
        resumeData.driveGapStartTimeMillis = event.timestamp;
        resumeData.driveGapEndTimeMillis = event.timestampEnd;
        // Resume callbacks are not saved, so one lost with the process is never sent again.
        send(context, new Intent("com.gallevo.sdk.drive_resume").putExtra("data", resumeData));
    }

    public void broadcastAccident(Context context, AccidentInfo accidentInfo, CollisionOrder collisionOrder) {
        Intent intent = new Intent("com.gallevo.sdk.accident")
                .putExtra("data", accidentInfo)
                .putExtra("accident_callback_key", collisionOrder.getValue());
        send(context, intent);
    }

    public void broadcastSettings(Context context, boolean errors, boolean warnings) {
        Intent intent = new Intent("com.gallevo.sdk.settings")
                .putExtra("data", errors)
                .putExtra("warning", warnings);
        send(context, intent);
    }

    /**
     * Sends again every stored callback, oldest trip first.
     */
    public void broadcastPendingCallbacks(Context context) {
        DataStore dataStore = DataStore.getInstance();
        // With no store or no callback store there is nothing to replay.
        if (dataStore == null || dataStore.getCallbackStore() == null) {
            return;
        }
        List<DataRecord> callbacks = dataStore.getCallbackStore().loadCallbacks();
        for (DataRecord callback : callbacks) {
            Logger.d(TAG, "broadcastPendingCallbacks", "Sending pending " + callback.getType()
                    + " callback for trip " + callback.getTimestamp());
            switch (callback.getType()) {
                case TRIP_START:
                    // No fix is stored with the record, so a replayed start broadcast has no start
                    // location.
                    sendDriveStart(context, callback.getTimestamp(), null);
                    break;
                case TRIP_END:
                    // The record's data is the driver id; store is false so the replay does not
                    // add a duplicate record.
                    sendDriveInfo(context, callback.getTimestamp(), callback.getData(),
                            TripEventType.TRIP_END, new EstimatedDriveInfo(), false);
                    break;
                case TRIP_ANALYZED:
                    sendDriveInfo(context, callback.getTimestamp(), callback.getData(),
                            TripEventType.TRIP_ANALYZED, new AnalyzedDriveInfo(), false);
                    break;
                // Records of other types are not broadcast here.
                default:
                    break;
            }
        }
    }

    private void sendDriveStart(Context context, long tripTimestamp, GPS gps) {
        DriveStartData startData = new DriveStartData();
        startData.driveId = String.valueOf(tripTimestamp);
        startData.startTimeMillis = tripTimestamp;
        if (gps != null) {
            startData.startLocation = new GeoPoint2(gps.latitude, gps.longitude);
        }
        send(context, new Intent("com.gallevo.sdk.drive_start").putExtra("data", startData));
    }

    /**
     * The receiver looks the drive info up in the DriveInfoMap by trip timestamp, driver id and
     * callback type; the broadcast only carries the first two.
     */
    private void sendDriveInfo(Context context, long tripTimestamp, String driverId,
                               TripEventType type, DriveInfo driveInfo, boolean store) {
        // forDriver lets a trip of a driver other than the current one be found. If
        // populateDriveInfo finds no trip, nothing is put in the map, saved or sent.
        DataStore dataStore = DataStore.forDriver(driverId);
        if (!SdkUtils.populateDriveInfo(dataStore, tripTimestamp, driveInfo)) {
            Logger.d(TAG, "sendDriveInfo", "No trip for " + type + " callback of trip " + tripTimestamp);
            return;
        }
        // The map entry is written before the broadcast so the receiver's lookup can find it.
        DriveInfoMap.INSTANCE.saveDriveInfo(tripTimestamp, driverId, type, driveInfo);
        if (store) {
            saveCallback(dataStore, tripTimestamp, driverId, type);
        }
        // Any type other than TRIP_END gets the analyzed action.
        String action = type == TripEventType.TRIP_END
                ? "com.gallevo.sdk.drive_end" : "com.gallevo.sdk.drive_analyzed";
        send(context, new Intent(action)
                .putExtra("data", tripTimestamp)
                .putExtra("driver_id", driverId));
    }

    private void saveCallback(DataStore dataStore, long tripTimestamp, String driverId,
                              TripEventType type) {
        // A missing store or callback store skips the save without error; the caller still sends
        // the broadcast.
        SdkCallbackDataStore callbackStore = dataStore == null ? null : dataStore.getCallbackStore();
        if (callbackStore != null) {
            callbackStore.saveCallback(new DataRecord(tripTimestamp, driverId, type));
        }
    }

    /**
     * Sent to the application's receiver class only, as recorded at setup.
     */
    private void send(Context context, Intent intent) {
        Class<? extends GallevoBroadcastReceiver> receiverClass =
                GallevoPreferences.getInstance(context).getAppIntentService();
        if (receiverClass == null) {
            Logger.d(TAG, "send", "No application receiver for " + intent.getAction());
            return;
        }
        // setClass makes the intent explicit, so only the recorded receiver class in this app gets
        // it.
        intent.setClass(context, receiverClass);
        context.sendBroadcast(intent);
    }
}
