/*
 * Static helpers shared by the activity-recognition receivers. isAutoDetectionEnabled gates
 * trip-start detection on AUTO_ON mode plus the Default fallback rule. broadcastActivity sends an
 * activity through LocalBroadcaster under action com.gallevo.sdk.RecognizedActivity with extra
 * DATA_POINT_EXTRA_KEY. setCurrentActivity inserts the activity into the GallevoImpl data store
 * and marks activity as updated, posting that work to the background handlers when called from
 * another thread.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.DataStore;
import com.gallevo.sdk.detection.FallbackMode;
import com.gallevo.sdk.detection.LocalBroadcaster;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;

/**
 * Activity broadcaster
 * <p>
 * Internal SDK class that provides ActivityRecognition methods.
 **/
public final class RecognizedActivityUtils {

    /**
     * Singleton set in the static initializer; every method is static, so callers do not need it.
     */
    public static final RecognizedActivityUtils INSTANCE;

    private RecognizedActivityUtils() {

    }

    public static final boolean isAutoDetectionEnabled(
            GallevoPreferences sharedPrefs
    ) {
        return sharedPrefs.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON &&
                SdkHelper.hasRule(sharedPrefs.getSdkConfig(), FallbackMode.Default);
    }

    public static final void broadcastActivity(
            Context appContext, RecognizedActivity recognizedActivity) {
        Intent intent = new Intent("com.gallevo.sdk.RecognizedActivity")
                .putExtra("DATA_POINT_EXTRA_KEY", recognizedActivity);

        LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(appContext);
        localBroadcaster.sendBroadcast(intent);
    }

    public static final void setCurrentActivity(
            final Context context, final RecognizedActivity recognizedActivity) {
        // Off the background looper the data-store writes are posted; on it they run inline. Both
        // branches do nothing when no GallevoImpl exists.
        if (Looper.myLooper() != BackgroundHandlers.getLooper()) {
            BackgroundHandlers.post(context, new Runnable() {
                public final void run() {
                    GallevoImpl instance = GallevoImpl.getInstance(context);
                    if (instance != null) {
                        DataStore dataStore = instance.getDataStore();
                        dataStore.insertDataPoint(recognizedActivity, false);
                        dataStore.setActivityUpdated(true);
                    }
                }
            });
        } else {
            GallevoImpl instance = GallevoImpl.getInstance(context);
            if (instance != null) {
                DataStore dataStore = instance.getDataStore();
                dataStore.insertDataPoint(recognizedActivity, false);
                dataStore.setActivityUpdated(true);
            }
        }
    }

    static {
        INSTANCE = new RecognizedActivityUtils();
    }
}
