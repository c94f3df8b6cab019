package com.calsatra.push;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.inspection.PollGeofence;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link JobIntentService} handling geofence enter and exit transitions.
 * It also reports the state and event of the zone related to the entered
 * and exited geofence.
 */
public class GeoFenceIntentService extends JobIntentService {
    private static final String TAG = GeoFenceIntentService.class.getSimpleName();

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueIntent(Context context, Intent intent) {
        // Job id 512 must stay the same for every enqueue of this service.
        JobIntentService.enqueueWork(context, GeoFenceIntentService.class, 512, intent);
    }

    private void handleEnterEvents(List<String> triggeredGeofencesIds, Location location) {
        final List<PollGeofence> savedGeofences = Smart24.getDatabase().getAllGeofences();
        for (String geoFenceId : triggeredGeofencesIds) {
            // Only request ids carrying the poll prefix are handled. Stripping the prefix leaves
            // the id that is matched against saved PollGeofence ids.
            if (!geoFenceId.contains("com.calsatra.sdk.geofence.poll.")) continue;
            geoFenceId = geoFenceId.replace("com.calsatra.sdk.geofence.poll.", "");

            AppUtils2.logDebug(TAG, "Entered geofence: " + geoFenceId);
            String pollId = "";
            double latt = 0.0;
            double longt = 0.0;
            // If no saved geofence matches, pollId stays empty and the target stays at latitude 0,
            // longitude 0, so the distance is measured from there.
            for (int i = 0; i < savedGeofences.size(); i++) {
                final PollGeofence geoFence = savedGeofences.get(i);
                if (geoFence.pollId.equals(geoFenceId)) {
                    pollId = geoFence.pollId;
                    latt = geoFence.latitude;
                    longt = geoFence.longitude;
                    break;
                }
            }
            final Location targetLocation = new Location("");
            targetLocation.setLatitude(latt);
            targetLocation.setLongitude(longt);
            // Copies only the latitude and longitude of the triggering location.
            final Location lastLocation = new Location("");
            lastLocation.setLatitude(location.getLatitude());
            lastLocation.setLongitude(location.getLongitude());
            final float distanceInMeters = targetLocation.distanceTo(lastLocation);
            AppUtils2.logDebug(TAG, " distanceInMeters: " + distanceInMeters);
            // Reported as ENTERED whatever the computed distance.
            PushActions.handleGeofence(distanceInMeters, pollId, true, location, ZoneStatus.ENTERED, SafetyStatus.UNKNOWN, true);
            AppUtils.helper.postActivityEvent(ActivityLog.ActivityType.SL_ENTER,
                    (int) AppUtils.helper.getServerTimeSeconds(), null);
        }
    }

    private void logGeofenceError(int errorCode) {
        AppUtils2.logDebug(TAG, "Geofencing Error: " + errorCode);
    }

    private void handleExitEvents(List<String> triggeredGeofencesIds, Location location) {
        final List<PollGeofence> savedGeofences = Smart24.getDatabase().getAllGeofences();
        for (String geoFenceId : triggeredGeofencesIds) {
            if (!geoFenceId.contains("com.calsatra.sdk.geofence.poll.")) continue;
            geoFenceId = geoFenceId.replace("com.calsatra.sdk.geofence.poll.", "");
            String pollId = "";
            double latt = 0.0;
            double longt = 0.0;
            for (int i = 0; i < savedGeofences.size(); i++) {
                final PollGeofence geoFence = savedGeofences.get(i);
                if (geoFence.pollId.equals(geoFenceId)) {
                    pollId = geoFence.pollId;
                    latt = geoFence.latitude;
                    longt = geoFence.longitude;
                    break;
                }
            }
            final Location targetLocation = new Location("");
            targetLocation.setLatitude(latt);
            targetLocation.setLongitude(longt);
            final Location lastLocation = new Location("");
            lastLocation.setLatitude(location.getLatitude());
            lastLocation.setLongitude(location.getLongitude());
            final float distanceInMeters = targetLocation.distanceTo(lastLocation);
            // Reported as OUTSIDE whatever the computed distance.
            PushActions.handleGeofence(distanceInMeters, pollId, false, location, ZoneStatus.OUTSIDE, SafetyStatus.UNKNOWN, true);
            AppUtils.helper.postActivityEvent(ActivityLog.ActivityType.SL_EXIT,
                    (int) AppUtils.helper.getServerTimeSeconds(), null);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        final int errorCode;
        // An errored event is logged and dropped without any zone handling.
        if (geofencingEvent.hasError()) {
            errorCode = geofencingEvent.getErrorCode();
            logGeofenceError(errorCode);
            return;
        }
        // errorCode is reused to hold the transition type. Dwell and any other transition are
        // ignored.
        errorCode = geofencingEvent.getGeofenceTransition();
        if (errorCode != Geofence.GEOFENCE_TRANSITION_ENTER && errorCode != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        final List<String> triggeredGeofencesIds = new ArrayList<>();
        final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        for (Geofence geofence : triggeringGeofences) {
            triggeredGeofencesIds.add(geofence.getRequestId());
        }
        // An event carries a single transition, so at most one of the two handlers runs.
        if (errorCode == Geofence.GEOFENCE_TRANSITION_ENTER) {
            handleEnterEvents(triggeredGeofencesIds, geofencingEvent.getTriggeringLocation());
        }
        if (errorCode == Geofence.GEOFENCE_TRANSITION_EXIT) {
            handleExitEvents(triggeredGeofencesIds, geofencingEvent.getTriggeringLocation());
        }
    }
}
