/*
 * Reacts to the app's own package being replaced by rechecking SDK setup on the background
 * handlers. If a GallevoImpl exists, a missing app intent service or failing notification setup
 * leads to teardownInternal. A config below the minimum level starts the trip service and launches
 * SdkConfigCallback on the scheduler; otherwise tracking starts. goAsync keeps the broadcast open
 * until the posted task's execute finishes it.
 */
package com.gallevo.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.ScheduledTask;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.Logger;

public class GallevoPackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and other actions return before goAsync, so no PendingResult is opened for
        // them.
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }
        final PendingResult pendingResult = goAsync();
        Logger.d("GallevoPackageReplacedReceiver", "onReceive", "Received package updated intent");
        BackgroundHandlers.post(context, new ScheduledTask() {
            @Override
            public void run() {
                final Context appContext = context.getApplicationContext();
                // With no GallevoImpl nothing is done, not even teardown.
                final GallevoImpl publicApi = GallevoImpl.getInstance(appContext);
                if (publicApi != null) {
                    final GallevoPreferences storage = publicApi.getStorage();
                    if (!storage.hasAppIntentService()) {
                        Logger.error(
                                "GallevoPackageReplacedReceiver",
                                "checkSdkConfigSchemaVersionAndSetupConnections",
                                "Unable to instantiate GallevoBroadcastReceiver class. Tearing down the sdk.");
                    } else if (!storage.shouldShowNotification(context)) {
                        // Both failed checks fall through to teardownInternal after this if chain.
                        Logger.error(
                                "GallevoPackageReplacedReceiver",
                                "checkSdkConfigSchemaVersionAndSetupConnections",
                                "Unable to instantiate GallevoNotificationProvider class. Tearing down the sdk.");
                    } else {
                        // Check the sdkConfig schema version.
                        if (!SdkHelper.hasMinLevel(storage.getSdkConfig())) {
                            // Below the minimum level the trip service is started and
                            // SdkConfigCallback runs on the scheduler; the return skips teardown.
                            Logger.d(
                                    "GallevoPackageReplacedReceiver",
                                    "checkSdkConfigSchemaVersionAndSetupConnections",
                                    "SdkConfig schema version invalid, starting trip service");
                            GallevoServiceManager.startTripService(context, 4);
                            SdkConfigCallback callback = new SdkConfigCallback(
                                    GallevoPackageReplacedReceiver.this, appContext);
                            publicApi.getScheduler().launch(callback);
                            return;
                        } else {
                            // The return skips teardown once tracking has started.
                            publicApi.startTracking();
                            return;
                        }
                    }
                    // Reached only when the app intent service check or the notification check
                    // failed.
                    publicApi.teardownInternal(context);
                }
            }

            @Override
            public void execute() {
                pendingResult.finish();
            }
        });
    }
}
