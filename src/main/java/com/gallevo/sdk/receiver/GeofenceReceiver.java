/*
 * Turns geofence transition broadcasts into trip-detection input. When the SDK is running, the
 * GeofencingEvent is decoded. Enter and exit transitions pass their triggering location, stamped
 * with the receipt time, to the geofence manager, are broadcast locally as a breach event, and end
 * with the manager's EXIT action. Outside the SDK's active state, the breach also dispatches a
 * possible-drive event and saves the location when the fix is accurate enough. A null or failed
 * event, or another transition type, clears the last geofence addition timestamp instead.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DriveEvent;
import com.gallevo.sdk.detection.DetectionState;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.LocalBroadcaster;
import com.gallevo.sdk.detection.ScheduledTask;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.manager.BaseManager;
import com.gallevo.sdk.manager.GeofenceManager;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.manager.transition.TransitionType;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import kotlin.NoWhenBranchMatchedException;

import java.util.List;

public class GeofenceReceiver extends BaseGallevoReceiver {
    private void handleIntent(Context context, Intent intent, boolean sdkRunningState) {
        // Nothing is done without an SDK instance or when the SDK is not running; in both cases
        // the stored timestamp is left unchanged.
        GallevoImpl sdkInstance = GallevoImpl.getInstance(context);
        if (sdkInstance == null) {
            return;
        }
        if (sdkInstance.isRunning()) {

            // A null event is logged and, like an error or an unsupported transition, falls
            // through to resetting the last geofence addition timestamp.
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event == null) {
                Logger.debug("GeofenceReceiver", "handleIntent",
                        "Geofencing event is null from the intent");
            } else if (event.hasError()) {
                Logger.debug("GeofenceReceiver", "handleIntent", "GeofencingEvent error: %d",
                        event.getErrorCode());
            } else {
                int transitionType = event.getGeofenceTransition();
                // Only ENTER and EXIT pass this check; a DWELL transition goes to the warning
                // branch.
                if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // The switch sets breachType for each accepted transition, so it is non-null
                    // when ordinal() is read below.
                    GeofenceManager.GeofenceTransition breachType = null;

                    switch (transitionType) {
                        case Geofence.GEOFENCE_TRANSITION_ENTER: {
                            breachType = GeofenceManager.GeofenceTransition.ENTRY;
                            break;
                        }
                        case Geofence.GEOFENCE_TRANSITION_EXIT: {
                            breachType = GeofenceManager.GeofenceTransition.EXIT;
                            break;
                        }
                        case Geofence.GEOFENCE_TRANSITION_DWELL: {
                            breachType = GeofenceManager.GeofenceTransition.DWELL;
                            break;
                        }
                    }

                    // The triggering location can be absent; gps then stays null and only the
                    // transition type is logged.
                    Location geofenceLocation = event.getTriggeringLocation();
                    GPS gps = (geofenceLocation == null) ? null :
                            SdkUtils.toGps(geofenceLocation);

                    BaseManager geofenceManager = sdkInstance.getGeofenceManager();

                    if (gps != null) {
                        // A copy of the fix is built with the receive time added and replaces the
                        // one from toGps.
                        gps = new GPS.Builder(gps)
                                .setReceivedAtTimestamp(Clock.now())
                                .build();
                        Logger.debug("GeofenceReceiver", "handleIntent",
                                "Geofence breach at lat: %f, long: %f with speed: %f, hz acc: %d" +
                                        ", " + "transition type: %s", gps.latitude,
                                gps.longitude, gps.rawSpeed, gps.horizontalAccuracy,
                                breachType);
                        // Maps the breach onto the manager's transition type by declaration order.
                        int ordinal = breachType.ordinal();
                        TransitionType transitionAction;
                        if (ordinal == 0) {
                            transitionAction = TransitionType.EXIT;
                        } else if (ordinal == 1) {
                            transitionAction = TransitionType.ENTRY;
                        } else if (ordinal == 2) {
                            transitionAction = TransitionType.DWELL;
                        } else {
                            throw new NoWhenBranchMatchedException();
                        }
                        // The manager gets the stamped fix together with the mapped transition,
                        // only when a location was present.
                        geofenceManager.onGpsUpdateWithAction(context, gps, transitionAction);
                    } else {
                        Logger.debug("GeofenceReceiver", "handleIntent",
                                "Geofence breach location is null with transition type: %s",
                                breachType);
                    }

                    // Triggering geofences are only logged and do not affect the handling.
                    List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                    if (triggeringGeofences != null) {
                        for (Geofence geofence : triggeringGeofences) {
                            Logger.debug("GeofenceReceiver", "handleIntent", "Triggering Geofence" +
                                    ": %s", geofence.toString());
                        }
                    } else {
                        Logger.debug("GeofenceReceiver", "handleIntent", "Triggering Geofences: null");
                    }

                    // Listeners of the local broadcast learn from the extra whether the breach
                    // came with a location.
                    boolean geofenceBreachWithLocation = (gps != null);
                    Intent geofenceBreachIntent = new Intent("geofence_breach_event")
                            .putExtra("geofenceBreachWithLocation", geofenceBreachWithLocation);
                    LocalBroadcaster.getInstance(context).sendBroadcast(geofenceBreachIntent);

                    // With the SDK active, the breach goes to the manager as an EXIT action and no
                    // trip event is dispatched.
                    if (sdkRunningState) {
                        geofenceManager.onAction(context, TransitionType.EXIT, true);
                    } else {
                        Logger.debug("GeofenceReceiver", "handleIntent",
                                "Detected potential auto trip by geofence breach");
                        // A second lookup of the instance guards the dispatch of MAYBE_IN_DRIVE
                        // with a geofence-breach trigger and the value 4, which is dispatched
                        // again when there is no trip manager.
                        final GallevoImpl sdkCore = GallevoImpl.getInstance(context);
                        if (sdkCore != null) {
                            DriveEvent trigger =
                                    new DriveEvent(EventTrigger.GeofenceBreach);
                            sdkCore.dispatchEvent(4, DetectionState
                                    .MAYBE_IN_DRIVE, null, trigger);

                            TripManager tripManager = sdkCore.getTripManager();
                            if (tripManager == null) {
                                sdkCore.dispatchEvent(4, DetectionState
                                                .MAYBE_IN_DRIVE,
                                        null, trigger);
                            }

                        }
                        // In this branch the EXIT action follows the dispatch, so the manager gets
                        // it after the possible-drive event is sent.
                        geofenceManager.onAction(context, TransitionType.EXIT, true);
                        // A fix is saved only when its horizontal accuracy is at most 65 m; for
                        // example, 40 passes and 80 does not.
                        int GEOFENCE_TO_GPS_ACCURACY_THRESHOLD_METERS = 65;
                        if (gps != null && gps.horizontalAccuracy <= GEOFENCE_TO_GPS_ACCURACY_THRESHOLD_METERS) {
                            Logger.debug("GeofenceReceiver", "handleIntent", "Saving geofence breach location");
                            geofenceManager.onGpsUpdate(context, gps);
                        }
                    }
                    // Returning skips the timestamp reset, which only runs for null, failed or
                    // unsupported events.
                    return;

                } else {
                    Logger.warn("GeofenceReceiver", "handleIntent",
                            "Geofence transition invalid type: %d", transitionType);
                }
            }
            // -1 is written as the last geofence addition timestamp when no usable transition was
            // received.
            sdkInstance.getStorage().setLastGeofenceAdditionTimestamp(-1L);
        }
    }

    @Override
    protected void onIntentReceived(final Context context, final Intent intent) {
        // The trip service is started before the work is posted. execute starts the SDK service
        // only when there is no SDK core or no trip manager.
        GallevoServiceManager.startTripService(context, 4);
        // isGallevoActive is read when the posted task runs, not when the broadcast arrives.
        BackgroundHandlers.post(context, new ScheduledTask() {
            @Override
            public void run() {
                GeofenceReceiver.this.handleIntent(context, intent, isGallevoActive(context));
            }

            @Override
            public void execute() {
                GallevoImpl sdkInstance = GallevoImpl.getInstance(context);
                if (sdkInstance != null && sdkInstance.getTripManager() != null) return;
                GallevoServiceManager.startService(context);
            }
        });

    }

    @Override
    protected void onIntentReceivedFlagged(Context context, Intent intent, boolean sdkRunningState) {
        // Flagged intents skip the service start and are handled at once with the given running
        // state.
        handleIntent(context, intent, sdkRunningState);
    }
}
