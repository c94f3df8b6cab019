/*
 * Gives Gallevo broadcast receivers a shared receive path. onReceive calls goAsync, hands a task
 * to ReceiverScheduler, and finishes the PendingResult in that task's execute callback. After a
 * minimum SDK config level check, the path splits on whether preferences record a partial trip.
 * With none, DeferredReceiverTask is posted to the background handlers and the subclass's
 * onIntentReceived runs at once. With one, the intent is posted as CancelableIntentTask or
 * IntentRunnable, and processIntent later calls onIntentReceivedFlagged with a computed active
 * flag. isGallevoActive picks its test by the current looper.
 */
package com.gallevo.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.detection.ScheduledTask;
import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.manager.PartialTripFixer;
import com.gallevo.sdk.services.GallevoServiceManager;
import com.gallevo.sdk.utilities.DeviceUtils;

/**
 * Base Broadcast receiver
 * Has Utility methods to check gallevo service status
 **/
public abstract class BaseGallevoReceiver extends BroadcastReceiver {

    /**
     * Returns whether Gallevo is active. On the background looper this checks for a
     * trip manager, elsewhere whether the trip service is running.
     */
    protected boolean isGallevoActive(
            Context appContext) {
        // On the background looper the answer comes from GallevoImpl state, true only when an
        // instance and a trip manager exist. On any other thread it comes from whether the trip
        // service is running.
        if (Looper.myLooper() == BackgroundHandlers.getLooper()) {
            GallevoImpl instance = GallevoImpl.getInstance(appContext);
            return instance != null && instance.getTripManager() != null;
        } else {
            return GallevoServiceManager.isTripServiceRunning();
        }
    }

    /**
     * Called directly from the scheduled task in onReceive, with the application context, when no
     * partial trip is recorded. No active flag is computed for this path, so implementations must
     * check for themselves if they need it.
     */
    protected abstract void onIntentReceived(Context context,
                                             Intent intent);

    /**
     * Called from processIntent once a partial trip exists. isGallevoActive is true when Gallevo
     * is active, or when the auto-off partial-trip recovery case below applies.
     */
    protected abstract void onIntentReceivedFlagged(Context context,
                                                    Intent intent, boolean isGallevoActive);

    public void onReceive(final Context context, final Intent intent) {
        // goAsync keeps the broadcast pending after onReceive returns. The execute callback below
        // finishes it, so that call must stay for the broadcast to be closed.
        final PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        ReceiverScheduler.postToHandler(appContext, (new ScheduledTask() {
            public final void run() {
                final Context applicationContext = appContext.getApplicationContext();

                GallevoPreferences sharedPrefs = GallevoPreferences.getInstance(applicationContext);
                // Below the minimum config level the broadcast is dropped here, and neither
                // subclass callback sees it.
                if (!SdkHelper.hasMinLevel(sharedPrefs.getSdkConfig())) {
                    return;
                }

                // With no partial trip, the deferred setup work is posted and the subclass handles
                // the intent immediately on the current thread. It does not wait for the posted
                // setup.
                if (!GallevoPreferences.getInstance(appContext).isPartialTripExists()) {
                    BackgroundHandlers.post(appContext, new DeferredReceiverTask(
                                    BaseGallevoReceiver.this,
                                    appContext,
                                    applicationContext
                    ));

                    onIntentReceived(applicationContext, intent);
                } else {
                    // If the trip service is not running, it is started first and the posted task
                    // is a ScheduledTask whose execute may start the service. Otherwise a plain
                    // Runnable is posted.
                    if (!GallevoServiceManager.isTripServiceRunning()) {
                        GallevoServiceManager.startTripService(applicationContext, 4);
                        CancelableIntentTask cancelableIntentTask =
                                new CancelableIntentTask(BaseGallevoReceiver.this, applicationContext, intent);
                        BackgroundHandlers.post(appContext, cancelableIntentTask);
                    } else {
                        IntentRunnable intentRunnable = new IntentRunnable(BaseGallevoReceiver.this, applicationContext, intent);
                        BackgroundHandlers.post(applicationContext, intentRunnable);
                    }
                }


            }

            public void execute() {
                pendingResult.finish();
            }
        }));
    }

    static void processIntent(
            BaseGallevoReceiver receiver,
            Context context, Intent intent) {
        // Repeats setup much like DeferredReceiverTask, plus partial-trip handling, before the
        // active flag is derived and the subclass is called.
        if (ManagerFacade.isNotInitialized()) {
            ManagerFacade.initManager(context);
        }
        if (GallevoImpl.getInstance(context) != null) {
            GallevoImpl.getInstance(context).getSettingsManager().maybeExecuteCompleteSettingsCheck(context, null);
        }
        // Runs after initialisation and before the active flag is read, so the flag is taken after
        // partial-trip handling.
        PartialTripFixer.handlePartialTripOnProcessStart(context);
        GallevoImpl instance = GallevoImpl.getInstance(context);
        if (instance != null) {
            instance.getDriveStateManager().startSdkIfPermitted(context);

            if (instance.getTripManager() == null) {
                instance.refresh();
            }

            SdkHelper.maybeLogPowerSaveMode(context);
        }

        GallevoPreferences sharedPreferences =
                GallevoPreferences.getInstance(context);
        boolean isActive = receiver.isGallevoActive(context);
        // Example: mode AUTO_OFF, with recovery enabled on the device and a partial trip stored,
        // gives true. The subclass is then told Gallevo is active even when isActive is false.
        boolean isOffAuthRepair = sharedPreferences.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_OFF
                && DeviceUtils.isAutoOffRecoveryEnabled(context)
                && sharedPreferences.isPartialTripExists();
        receiver.onIntentReceivedFlagged(context, intent, isOffAuthRepair || isActive);
    }

}
