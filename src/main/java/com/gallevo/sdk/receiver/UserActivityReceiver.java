/*
 * Turns Google activity-recognition results into stored activities and, when auto detection
 * applies, possible trip starts. Each result resets Clock from its time, becomes a
 * RecognizedActivity, and is saved as the last activity unless its tilting confidence is 100. With
 * auto detection on, TripStartDetector compares it with the previously saved activity, and the
 * outcome goes into an ActivityDecision. maybeStartTrip turns that into a broadcast when Gallevo
 * is active, or into a MAYBE_IN_DRIVE dispatch for a detected start on a device where trip
 * detection is allowed, and always ends by setting the current activity.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DetectionState;
import com.gallevo.sdk.detection.DriveEvent;
import com.gallevo.sdk.detection.EventTrigger;
import com.gallevo.sdk.detection.ScheduledTask;
import com.gallevo.sdk.detection.TripStartDetector;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SystemUtils;

/**
 * BroadcastReceiver handler for
 * {@link com.google.android.gms.location.ActivityRecognition}
 */
public class UserActivityReceiver extends BaseGallevoReceiver {

    /**
     * Snapshot of one result's evaluation, captured by posted tasks. isDriving holds the
     * detector's trip-start result and isAutoTripCandidate holds the device check.
     */
    private static class ActivityDecision {
        boolean shouldProcess;
        RecognizedActivity previousActivity;
        RecognizedActivity activity;
        boolean isDriving;
        boolean isAutoTripCandidate;
        String activityName;

        /**
         * The drivingBySignature parameter is stored as isDriving.
         */
        ActivityDecision(boolean shouldProcess,
                                RecognizedActivity previousActivity,
                                RecognizedActivity activity,
                                boolean drivingBySignature,
                                boolean isAutoTripCandidate,
                                String activityName) {
            this.shouldProcess = shouldProcess;
            this.previousActivity = previousActivity;
            this.activity = activity;
            this.isDriving = drivingBySignature;
            this.isAutoTripCandidate = isAutoTripCandidate;
            this.activityName = activityName;
        }
    }

    // broadcast the activity
    private void maybeStartTrip(Context appContext, ActivityDecision decision) {
        // If Gallevo is already active, send out the activity broadcast
        if (isGallevoActive(appContext)) {
            RecognizedActivityUtils.broadcastActivity(appContext, decision.activity);
        }
        // Else if a potential trip start is detected, dispatch the drive event
        else if (decision.isAutoTripCandidate && decision.isDriving) {
            Logger.d(
                    "UserActivityReceiver",
                    "maybeStartTrip",
                    "Detected potential auto trip using %s", decision.activityName);
            // The event trigger is derived from the name of the detector that fired.
            EventTrigger tripTrigger =
                    TripStartDetector.fromProviderName(decision.activityName);
            DriveEvent driveEvent =
                    new DriveEvent(tripTrigger,
                            decision.previousActivity,
                            decision.activity,
                            decision.activityName);
            GallevoImpl gallevoImpl = GallevoImpl.getInstance(appContext);
            if (gallevoImpl != null) {
                gallevoImpl.dispatchEvent(
                        4, DetectionState.MAYBE_IN_DRIVE, null, driveEvent);
                if (gallevoImpl.getTripManager() == null) {
                    gallevoImpl.dispatchEvent(
                            4, DetectionState.MAYBE_IN_DRIVE, null, driveEvent);
                }
                // The last activity timestamp is written only if a trip manager exists after
                // dispatching, using the end activity's generatedAtTimestamp.
                if (gallevoImpl.getTripManager() != null) {
                    gallevoImpl.getTripManager().setLastActivityTimestamp(driveEvent.getEndActivity().generatedAtTimestamp);
                }
            }
        }

        RecognizedActivityUtils.setCurrentActivity(appContext, decision.activity);
    }

    // save last activity if it is not tilting
    private void saveActivity(Context context, RecognizedActivity recognizedActivity) {
        // A result with tilting confidence 100 leaves the stored last activity unchanged, so the
        // next detection still compares against the earlier activity.
        if (recognizedActivity.getTiltingConfidence() != 100) {
            GallevoPreferences pref = GallevoPreferences.getInstance(context);
            pref.setLastActivity(recognizedActivity);
        }
    }

    @Override
    protected void onIntentReceived(final Context context, final Intent intent) {
        final GallevoPreferences sharedPrefs =
                GallevoPreferences.getInstance(context);

        final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        Clock.reset(result.getTime());

        final RecognizedActivity recognizedActivity = RecognizedActivity.fromActivityRecognitionResult(result);

        final ActivityDecision decision;
        if (!RecognizedActivityUtils.isAutoDetectionEnabled(sharedPrefs)) {
            saveActivity(context, recognizedActivity);
            RecognizedActivityUtils.setCurrentActivity(context, recognizedActivity);
            decision = new ActivityDecision(false, null, null, false, false, null);
        } else {
            // prev must be read before saveActivity; saving first would make it the current
            // activity.
            RecognizedActivity prev = sharedPrefs.getLastActivity();
            TripStartDetector.Result result1 = TripStartDetector.detect(context, recognizedActivity, prev);
            saveActivity(context, recognizedActivity);

            boolean isRepair = false;
            // isRepair stays false on devices where trip detection is unsupported; otherwise it
            // takes the system check's answer.
            if (DeviceUtils.isTripDetectionSupported(context)) {
                isRepair = SystemUtils.isTripDetectionAllowed(context);
            }

            decision = new ActivityDecision(true, prev, recognizedActivity,
                    result1.isTripStart(), isRepair, result1.getTripStartDetector());
        }

        // Only the auto-detection-off branch builds a decision with shouldProcess false. It has
        // already saved and set the activity, so it stops here.
        if (!decision.shouldProcess) {
            return;
        }

        if (Looper.myLooper() == BackgroundHandlers.getLooper()) {
            // No need to switch thread
            maybeStartTrip(context, decision);
        } else {
            Runnable actionRunnable;
            // We will switch thread to send out broadcast
            if (decision.isDriving &&
                    !isGallevoActive(context) &&
                    decision.isAutoTripCandidate) {
                // start service. Trip may or may not have started.

                GallevoServiceManager.startTripService(
                        context, 4);
                // This branch is taken only when a trip start is plausible: the detector fired,
                // the device qualifies, and Gallevo is inactive.
                actionRunnable = new ScheduledTask() {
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
                        maybeStartTrip(context, decision);
                    }
                };
            } else {
                // don't start service. Nothing has started.
                actionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        maybeStartTrip(context, decision);
                    }
                };
            }

            BackgroundHandlers.post(context, actionRunnable);
        }
    }

    @Override
    protected void onIntentReceivedFlagged(final Context context, final Intent intent, boolean isGallevoActive) {
        final Context appContext = context.getApplicationContext();
        final GallevoPreferences sharedPrefs =
                GallevoPreferences.getInstance(appContext);

        final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        Clock.reset(result.getTime());

        final RecognizedActivity recognizedActivity = RecognizedActivity.fromActivityRecognitionResult(result);

        // With auto detection off, the flagged path saves and sets the activity just like the
        // unflagged one.
        if (!RecognizedActivityUtils.isAutoDetectionEnabled(sharedPrefs)) {
            saveActivity(appContext, recognizedActivity);
            RecognizedActivityUtils.setCurrentActivity(appContext, recognizedActivity);
            return;
        }

        // When active, the activity is saved, broadcast and set current without running trip
        // detection.
        if (isGallevoActive) {
            saveActivity(appContext, recognizedActivity);
            RecognizedActivityUtils.broadcastActivity(context, recognizedActivity);
            RecognizedActivityUtils.setCurrentActivity(appContext, recognizedActivity);
        } else {
            // When inactive, this delegates to onIntentReceived, which extracts the result again
            // and runs detection.
            onIntentReceived(context.getApplicationContext(), intent);
        }
    }
}
