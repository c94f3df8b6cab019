/*
 * Turns HMS geofence broadcasts into trip-detection input. Both entry points end in
 * handleGeofenceBreach. The flagged path passes the flag from processIntent. The unflagged path
 * starts the trip service and posts a ScheduledTask that computes isGallevoActive when it runs. A
 * failed result resets the stored HMS geofence addition timestamp. A successful one feeds the
 * located fix and an EXIT action to the HMS geofence manager, and when Gallevo is inactive also
 * dispatches a MAYBE_IN_DRIVE geofence-breach event.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DetectionState;
import com.gallevo.sdk.detection.DriveEvent;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.ScheduledTask;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.manager.BaseManager;
import com.gallevo.sdk.manager.transition.TransitionType;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Broadcast receiver to handle HMS Geofence events.
 */
public final class HmsGeofenceReceiver extends BaseGallevoReceiver {
    /**
     * Static entry used by the posted task to run handleGeofenceBreach with a given active flag.
     */
    public static final void dispatchIntent(
            HmsGeofenceReceiver receiver, Context context, Intent intent, boolean isGallevoActive) {
        receiver.handleGeofenceBreach(context, intent, isGallevoActive);
    }

    @Override
    protected void onIntentReceived(final Context context, final Intent intent) {
        // The trip service is started before posting. The task's execute may also start the
        // service when there is no GallevoImpl or no trip manager.
        GallevoServiceManager.startTripService(context, 4);
        BackgroundHandlers.post(context, new ScheduledTask() {
            @Override
            public void execute() {
                GallevoImpl gallevo = GallevoImpl.getInstance(context);
                // Starts the service unless a drive is in progress.
                if (gallevo == null || gallevo.getTripManager() == null) {
                    GallevoServiceManager.startService(context);
                }
            }

            @Override
            public void run() {
                // The active flag is computed when the task runs, not when the broadcast arrives.
                dispatchIntent(HmsGeofenceReceiver.this, context, intent,
                        isGallevoActive(context));
            }
        });
    }

    @Override
    protected void onIntentReceivedFlagged(
            final Context context, final Intent intent, boolean isGallevoActive) {
        handleGeofenceBreach(context, intent, isGallevoActive);
    }

    private final void handleGeofenceBreach(
            Context context,
            Intent intent,
            boolean isGallevoActive) {
        // Intents without extras, and states with no running GallevoImpl, are dropped without any
        // manager call.
        if (intent.getExtras() == null) {
            return;
        }
        GallevoImpl gallevo = GallevoImpl.getInstance(context);
        if (gallevo == null || !gallevo.isRunning()) {
            return;
        }

        boolean isSuccess = intent.getBooleanExtra(/* name= */"isSuccess", /* defaultValue= */false);
        if (!isSuccess) {
            Logger.d(
                    "HmsGeofenceReceiver",
                    "handleIntent",
                    "HMS Geofence error %s: %s",
                    intent.getStringExtra(/* name= */"geofenceStatusCode"),
                    intent.getStringExtra(/* name= */"geofenceErrorCode"));
            GallevoPreferences sharedPreferences = GallevoPreferences.getInstance(context);
            // A failed result writes -1 as the last addition timestamp and stops before any
            // location handling.
            sharedPreferences.setLastHmsGeofenceAdditionTimestamp(-1L);
            return;
        }

        // A missing or null breachType defaults to EXIT. A string matching no TransitionType
        // constant makes valueOf throw IllegalArgumentException.
        TransitionType transitionType = TransitionType.EXIT;
        if (intent.hasExtra("breachType") && intent.getStringExtra("breachType") != null) {
            transitionType = TransitionType.valueOf(
                    intent.getStringExtra("breachType"));
        }

        // When convertingLocation is absent, no GPS is built and only the EXIT action path below
        // runs.
        Location location = intent.getParcelableExtra("convertingLocation");

        BaseManager baseManager = gallevo.getHmsGeofenceManager();

        GPS gps = null;
        if (location != null) {
            com.gallevo.sdk.data.GPS smoothedGPS = SdkUtils.toSmoothedGps(location);
            // Stamps the receipt time from Clock.now onto the smoothed fix.
            gps = new GPS.Builder(smoothedGPS)
                    .setReceivedAtTimestamp(Clock.now())
                    .build();
            Logger.d(
                    "HmsGeofenceReceiver",
                    "handleIntent",
                    "HMS Geofence breach at lat: %f, long: %f with speed: %f, hz acc: %d, transition type: %s",
                    gps.latitude, gps.longitude, gps.rawSpeed, gps.horizontalAccuracy,
                    transitionType);
            baseManager.onGpsUpdateWithAction(context, gps, transitionType);
        } else {
            Logger.d(
                    "HmsGeofenceReceiver",
                    "handleIntent",
                    "HMS geofence breach location is null with transition type: %s",
                    transitionType);
        }

        // Whatever breachType said, the follow-up action is always EXIT. The parsed type only
        // reaches the manager through onGpsUpdateWithAction.
        if (isGallevoActive) {
            baseManager.onAction(context, TransitionType.EXIT, true);
        } else {
            Logger.d("HmsGeofenceReceiver", "handleIntent",
                    "Detected potential auto trip by HMS geofence breach");
            GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
            if (gallevoImpl != null) {
                DriveEvent driveEvent = new DriveEvent(EventTrigger.GeofenceBreach);
                gallevoImpl.dispatchEvent(
                        4,
                        DetectionState.MAYBE_IN_DRIVE,
                        null,
                        driveEvent);
                if (gallevoImpl.getTripManager() == null) {
                    gallevoImpl.dispatchEvent(
                            4,
                            DetectionState.MAYBE_IN_DRIVE,
                            null,
                            driveEvent);
                }
            }
            // The inactive path also reports EXIT, after the drive event has been dispatched.
            baseManager.onAction(context, TransitionType.EXIT, true);
            // Only fixes with horizontal accuracy of at most 65 are saved. For example, 40 is
            // stored and 80 is not; a null location never is.
            if (gps != null && gps.horizontalAccuracy <= 65) {
                Logger.d("HmsGeofenceReceiver", "handleIntent", "Saving geofence breach location");
                baseManager.onGpsUpdate(context, gps);
            }
        }
    }
}
