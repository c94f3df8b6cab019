package com.calsatra.push;

import android.content.Context;

import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;
import com.calsatra.push.utils.NotificationHelper;
import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveResumeData;
import com.gallevo.sdk.DriveStartData;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;

/**
 * {@link GallevoBroadcastReceiver} subclass to listen for Gallevo events
 * related to driving and accident.
 * All the overridden method calls the corresponding method
 * of {@link DriveManager} to perform necessary operation
 * for Gallevo implementation.
 */
public final class DriveBroadcastReceiver extends GallevoBroadcastReceiver {

    private final String classTag = DriveBroadcastReceiver.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccident(Context context, AccidentInfo accidentInfo) {
        AppUtils2.logDebug(classTag, "Accident Detected");
        // The collision notification is shown only while the app is in the background.
        final boolean isApplicationInForeground = ApplicationState.instance.isInForeground();
        if (!isApplicationInForeground) {
            final String text = context.getString(R.string.collision_will_be_alerted);
            // Fills the number 15 into the collision text resource.
            final String detectionStatus = String.format(text, 15);
            NotificationHelper.INSTANCE.showCollisionAlert("COLLISION DETECTED", detectionStatus);
        }
        // Server time in seconds, narrowed to int for the activity log.
        final ActivityLog activityLog =
                new ActivityLog(ActivityLog.ActivityType.COLLISION_DETECTED,
                        (int) AppUtils.helper.getServerTimeSeconds(), null);
        Smart24.getDatabase().insertActivity(activityLog);
        // Forwarded only after the notification and log entry are made.
        DriveManager.Companion.getInstance(context).onAccidentDetected(accidentInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDriveAnalyzed(Context context, AnalyzedDriveInfo analyzedDriveInfo) {
        DriveManager.Companion.getInstance(context).onDriveAnalyzed(analyzedDriveInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDriveEnd(Context context, EstimatedDriveInfo estimatedDriveInfo) {
        AppUtils2.logDebug(classTag, "Drive End");
        DriveManager.Companion.getInstance(context).onDriveEnded(estimatedDriveInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDriveResume(Context context, DriveResumeData driveResumeInfo) {
        DriveManager.Companion.getInstance(context).onDriveResumed(driveResumeInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDriveStart(Context context, DriveStartData startInfo) {
        AppUtils2.logDebug(classTag, "Drive Start");
        DriveManager.Companion.getInstance(context).onDriveStarted(startInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGallevoSettingsConfigChanged(Context context, boolean errors, boolean warnings) {
        try {
            AppUtils2.logDebug(classTag, "onGallevoSettingsConfigChanged: errors: " + errors + "; warnings: " + warnings);
            // Permission counts as granted only when neither errors nor warnings are reported. Any
            // exception is logged and reported, so it never escapes the receiver.
            DriveManager.Companion.getInstance(context).onLocationPermissionChanged(!errors && !warnings);
        } catch (Exception e) {
            AppUtils2.reportError(classTag, "onGallevoSettingsConfigChanged:" + e.getMessage());
        }
    }
}
