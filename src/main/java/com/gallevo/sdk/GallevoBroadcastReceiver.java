/*
 * Turns SDK broadcasts into calls on the abstract callbacks that a subclass implements, and then
 * hands the same intent back to the SDK. onReceive times the dispatch with Clock. dispatchIntent
 * chooses the callback by intent action and reads its payload in one of two ways: from a
 * parcelable extra, or, for drive end and drive analysis, from DriveInfoHolder by drive id and
 * driver id. When dispatchIntent returns true, the intent is stamped with the callback's start and
 * end times and passed to ManagerFacade.handleIntent on a background handler, after onReceive has
 * returned. Mock actions reuse the same callbacks, with end and analysis data copied from a
 * TestingSdkImpl instance.
 */
package com.gallevo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.TripEventType;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.CollisionOrder;
import com.gallevo.sdk.detection.TestingSdkImpl;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.manager.DriveInfoHolder;
import com.gallevo.sdk.receiver.ManagerFacade;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

/**
 * Use a subclass of {@link GallevoBroadcastReceiver} to receive callbacks from the SDK.
 */
public abstract class GallevoBroadcastReceiver extends BroadcastReceiver {

    /**
     * Log tag, resolved statically, so it is the base class's simple name even when a subclass
     * receives the broadcast.
     */
    private static final String TAG = GallevoBroadcastReceiver.class.getSimpleName();

    /**
     * Triggered when the SDK detects the start of a possible drive.
     *
     * To be implemented in the subclass of GallevoBroadcastReceiver.
     */
    public abstract void onDriveStart(Context context, DriveStartData startInfo);

    /**
     * Triggered when the SDK detects that the device has resumed a drive after an interruption.
     *
     * To be implemented in the subclass of GallevoBroadcastReceiver.
     */

    public abstract void onDriveResume(Context context, DriveResumeData resumeData);

    /**
     * Triggered when the SDK detects the end of a possible drive.
     *
     * To be implemented in the subclass of GallevoBroadcastReceiver.
     */
    public abstract void onDriveEnd(Context context, EstimatedDriveInfo endInfo);

    /**
     * Triggered when the SDK completes analyzing a processed drive.
     *
     * To be implemented in the subclass of GallevoBroadcastReceiver.
     */
    public abstract void onDriveAnalyzed(Context context, AnalyzedDriveInfo driveInfo);

    /**
     * Triggered when the SDK detects that an accident may have happened.
     */
    public void onPotentialAccident(Context context, AccidentInfo accidentInfo) {
        // optional callback
    }

    /**
     * Triggered when the SDK detects an accident during a drive.
     *
     * To be implemented in the subclass of GallevoBroadcastReceiver.
     */
    public abstract void onAccident(Context context, AccidentInfo accidentInfo);

    /**
     * Triggered after the drive detection settings have been updated.
     */
    public abstract void onGallevoSettingsConfigChanged(Context context, boolean collectSensorData,
                                                            boolean isVehicleDetectionDeferred);

    /**
     * Declared final: subclasses change behaviour only through the callbacks above, and every
     * broadcast passes through this timing and forwarding step.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent carries no action, so nothing is dispatched or forwarded.
        if (intent == null) {
            return;
        }

        long start = Clock.now();
        // Stays false if dispatchIntent throws, because the assignment never completes; the
        // finally block then forwards nothing and the exception still propagates.
        boolean shouldSendDummyIntentAfterProcessingCallback = false;
        try {
            // Call the appropriate callback depending on the intent action and type.
            shouldSendDummyIntentAfterProcessingCallback = dispatchIntent(context, intent);
        } finally {
            // dispatchIntent returns false only when drive_end or drive_analyzed finds no stored
            // drive info, so those intents are not forwarded; every other action, including
            // unmatched ones, is forwarded.
            if (shouldSendDummyIntentAfterProcessingCallback) {
                final long startTimestamp = start;
                final long endTimestamp = Clock.now();
                // The Runnable runs after onReceive returns, when the receiver's context is no
                // longer valid, so it holds the application context instead.
                final Context appContext = context.getApplicationContext();
                BackgroundHandlers.post(context, new Runnable() {
                    @Override
                    public void run() {
                        // Both timestamps bracket the callback; for example, a start of 1000 and
                        // an end of 1250 tell the SDK that the subscriber's callback took 250
                        // units of Clock time.
                        intent.putExtra("public_callback_start_timestamp_key", startTimestamp);
                        intent.putExtra("public_callback_end_timestamp_key", endTimestamp);
                        ManagerFacade.handleIntent(appContext, intent);
                    }
                });
            }
        }
    }

    /**
     * Calls at most one callback per intent, chosen by action, and returns whether the intent
     * should be forwarded to ManagerFacade. A missing payload skips the callback but still returns
     * true, except on the drive end and drive analysis paths.
     */
    private boolean dispatchIntent(Context context, Intent intent) {
        if ("com.gallevo.sdk.drive_start".equals(intent.getAction())) {
            DriveStartData driveStartInfo = null;
            if ("com.gallevo.sdk.drive_start".equals(intent.getAction())) {
                // getParcelableExtra returns null when the data extra is missing, and the check
                // below then logs instead of calling back.
                driveStartInfo = intent.getParcelableExtra("data");
            }

            if (driveStartInfo != null) {
                Logger.d(TAG, "onHandleIntent", "Invoking onDriveStart");
                onDriveStart(context, driveStartInfo);
            } else {
                Logger.d(TAG, "onHandleIntent", "DriveStartInfo is null");
            }
            return true;
        } else if ("com.gallevo.sdk.drive_end".equals(intent.getAction())) {
            // A missing data extra yields -1 and a missing driver_id yields null; both reach the
            // lookup unchanged.
            long driveId = (long)intent.getLongExtra("data", -1);
            String driverId = intent.getStringExtra("driver_id");
            EstimatedDriveInfo driveEndInfo = (EstimatedDriveInfo)
                DriveInfoHolder.DriveInfoMap.getDriveInfo(driveId, driverId, TripEventType.TRIP_END);

            if (driveEndInfo != null) {
                Logger.d(TAG, "onHandleIntent",
                         "Invoking onDriveEnd for driveId: " + driveEndInfo.driveId);

                // Before the subscriber sees the end-of-drive info, its score is set to -1 and its
                // event ratings and tags are emptied, so onDriveEnd receives none of those values.
                driveEndInfo.score.value = -1;
                driveEndInfo.eventRatings = new EventRatings();
                driveEndInfo.tags.clear();

                onDriveEnd(context, driveEndInfo);
            } else {
                Logger.d(TAG, "onHandleIntent", "DriveEndInfo is null");
                // No stored info means no callback, and returning false keeps this intent from
                // being forwarded.
                return false;
            }
            return true;
        } else if ("com.gallevo.sdk.drive_analyzed".equals(intent.getAction())) {
            long driveId = (long)intent.getLongExtra("data", -1);
            String driverId = intent.getStringExtra("driver_id");
            AnalyzedDriveInfo driveAnalyzedInfo = (AnalyzedDriveInfo)
                DriveInfoHolder.DriveInfoMap.getDriveInfo(driveId,  driverId, TripEventType.TRIP_ANALYZED);

            if (driveAnalyzedInfo != null) {
                Logger.d(TAG, "onHandleIntent",
                        "Invoking onDriveAnalyzed for driveId: " + driveAnalyzedInfo.driveId);
                onDriveAnalyzed(context, driveAnalyzedInfo);
            } else {
                Logger.d(TAG, "onHandleIntent", "DriveAnalyzedInfo is null");
                return false;
            }
            return true;
        } else if ("com.gallevo.sdk.drive_resume".equals(intent.getAction())) {
            DriveResumeData driveResumeData = null;
            if ("com.gallevo.sdk.drive_resume".equals(intent.getAction())) {
                driveResumeData = intent.getParcelableExtra("data");
            }

            if (driveResumeData != null) {
                Logger.d(TAG, "onHandleIntent", "Invoking onDriveResume");
                onDriveResume(context, driveResumeData);
            } else {
                Logger.d(TAG, "onHandleIntent", "DriveResumeInfo is null");
            }
            return true;
        } else if ("com.gallevo.sdk.accident".equals(intent.getAction())) {
            AccidentInfo accidentInfo = null;
            if ("com.gallevo.sdk.accident".equals(intent.getAction())) {
                accidentInfo = intent.getParcelableExtra("data");
            }

            if (accidentInfo != null) {
                // Only an accident_callback_key whose CollisionOrder is FIRST marks a potential
                // accident; any other order goes to onAccident. A missing key is read as -1 before
                // conversion.
                boolean isPotentialAccident =
                        "com.gallevo.sdk.accident".equals(intent.getAction()) &&
                            CollisionOrder.fromValue(intent.getIntExtra(
                                    "accident_callback_key", -1)) == CollisionOrder.FIRST;
                if (isPotentialAccident) {
                    Logger.d(TAG, "onHandleIntent", "Invoking onPotentialAccident");
                    onPotentialAccident(context, accidentInfo);
                } else {
                    Logger.d(TAG, "onHandleIntent", "Invoking onAccident");
                    onAccident(context, accidentInfo);
                }
            } else {
                Logger.d(TAG, "onHandleIntent", "AccidentInfo is null");
            }
            return true;
        } else if ("com.gallevo.sdk.settings"
                .equals(intent.getAction())) {
            // Boxed Booleans stay null when an extra is absent, so a missing key can be told apart
            // from an explicit false.
            Boolean collectSensorData = null;
            if ("com.gallevo.sdk.settings"
                            .equals(intent.getAction()) &&
                            intent.hasExtra("data")) {
                collectSensorData = intent.getBooleanExtra("data", false);
            }

            Boolean isVehicleDetectionDeferred = null;
            if ("com.gallevo.sdk.settings"
                    .equals(intent.getAction()) &&
                    intent.hasExtra("warning")) {
                isVehicleDetectionDeferred = intent.getBooleanExtra("warning", false);
            }

            // The callback fires only when both the data and warning extras are present; for
            // example, data=true with no warning extra skips it, yet the intent is still
            // forwarded.
            if (collectSensorData != null && isVehicleDetectionDeferred != null) {
                Logger.d(TAG, "onHandleIntent", "Invoking onGallevoSettingsConfigChanged");
                onGallevoSettingsConfigChanged(context, collectSensorData, isVehicleDetectionDeferred);
            }
            return true;
        } else if ("com.gallevo.sdk.mock_drive_start".equals(intent.getAction())) {
            // Mock actions read the mock_data extra and call the same callbacks as real events,
            // without logging.
            DriveStartData driveStartData = intent.getParcelableExtra("mock_data");
            if (driveStartData != null) {
                onDriveStart(context, driveStartData);
            }
            return true;
        } else if ("com.gallevo.sdk.mock_potential_accident".equals(intent.getAction())) {
            AccidentInfo accidentInfo = intent.getParcelableExtra("mock_data");
            if (accidentInfo != null) {
                onPotentialAccident(context, accidentInfo);
            }
            return true;
        } else if ("com.gallevo.sdk.mock_accident".equals(intent.getAction())) {
            AccidentInfo accidentInfo = intent.getParcelableExtra("mock_data");
            if (accidentInfo != null) {
                onAccident(context, accidentInfo);
            }
            return true;
        } else if ("com.gallevo.sdk.mock_drive_end".equals(intent.getAction())) {
            // Mock drive end and mock analysis build their payloads from the current SDK instance
            // only when it is a TestingSdkImpl; otherwise no callback runs, but the intent is
            // still forwarded.
            GallevoImpl currentInstance = GallevoImpl.currentInstance();
            if (currentInstance instanceof TestingSdkImpl) {
                TestingSdkImpl testingSdk = (TestingSdkImpl) currentInstance;
                EstimatedDriveInfo driveEndInfo = new EstimatedDriveInfo();
                testingSdk.copyDriveInfoInto(driveEndInfo);
                // Testing state is reset here only for an INVALID drive type; otherwise it is
                // kept, so a later mock_drive_analyzed can still copy it, and that path always
                // resets.
                if (driveEndInfo.driveType == GallevoDriveType.INVALID) {
                    testingSdk.resetState();
                }

                // Clears the score, ratings and tags the same way as the real drive_end path.
                driveEndInfo.score.value = -1;
                driveEndInfo.eventRatings = new EventRatings();
                driveEndInfo.tags.clear();

                onDriveEnd(context, driveEndInfo);
            }
            return true;
        } else if ("com.gallevo.sdk.mock_drive_analyzed".equals(intent.getAction())) {
            GallevoImpl currentInstance = GallevoImpl.currentInstance();
            if (currentInstance instanceof TestingSdkImpl) {
                TestingSdkImpl testingSdk = (TestingSdkImpl) currentInstance;
                AnalyzedDriveInfo driveAnalyzedInfo = new AnalyzedDriveInfo();
                testingSdk.copyDriveInfoInto(driveAnalyzedInfo);
                testingSdk.resetState();

                onDriveAnalyzed(context, driveAnalyzedInfo);
            }
            return true;
        }

        // Actions not matched above reach here and are reported as forwardable.
        return true;
    }
}
