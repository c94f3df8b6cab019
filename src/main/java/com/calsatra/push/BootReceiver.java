package com.calsatra.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.utils.AppSettings;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;
import com.calsatra.push.utils.NotificationHelper;

/**
 * {@link BroadcastReceiver} subclass to listen for boot complete and package
 * replaced events and re-register all the services again
 */
public final class BootReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these two broadcasts restart anything; every other action is ignored.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())
                || "android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            final AppPrefs prefs = AppPrefs.getInstance();
            final boolean isRegistered = prefs.getBoolean("registered", false);
            // Nothing is restarted for a device that is not registered. A missing flag counts as
            // not registered.
            if (isRegistered) {
                Smart24.registerReceivers();
                // schedule location job
                Smart24.scheduleLocationJob();
                // Falls back to the default settings when none have been stored yet.
                final String settings = prefs.getString("app_settings", AppUtils2.getDefaultSettings().toString());
                AppSettings.parseSettings(settings);
                LocationHandler.startTracking(context);
                if (FeatureFlags.INSTANCE.isCollisionDetectionEnabled()) {
                    // On Q and later, drive detection also needs activity-recognition permission
                    // and isGallevoOn. Earlier versions start it whenever the feature flag is on.
                    if (AppUtils.helper.isAndroidQOrLater()) {
                        if (NotificationHelper.INSTANCE.hasActivityRecognitionPermission(Smart24.getAppContext()) && AppUtils.helper.isGallevoOn()) {
                            DriveManager.Companion.startDriveDetection();
                        }
                    } else {
                        DriveManager.Companion.startDriveDetection();
                    }
                }
                // Marked active only after tracking and drive detection have been started.
                Smart24.setLocationActive(true);
            }
        }
    }
}
