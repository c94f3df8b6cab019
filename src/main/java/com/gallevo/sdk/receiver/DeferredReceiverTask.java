/*
 * Background setup that BaseGallevoReceiver.onReceive posts when no partial trip is recorded.
 * Through the instance for context, it initialises ManagerFacade if needed, notifies status and
 * runs the full settings check. Then, through the instance for appContext, it starts the SDK if
 * permitted, refreshes a missing trip manager and may log power-save mode.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;

import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.services.GallevoServiceManager;

class DeferredReceiverTask implements Runnable {

    final BaseGallevoReceiver receiver;
    final Context context;
    final Context appContext;

    DeferredReceiverTask(/* outer */BaseGallevoReceiver receiver, Context context, Context appContext) {
        this.receiver = receiver;
        this.context = context;
        this.appContext = appContext;
    }

    public void run() {

        if (ManagerFacade.isNotInitialized()) {
            ManagerFacade.initManager(context);
        }

        GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
        if (gallevoImpl != null) {
            if (GallevoServiceManager.isServiceAvailable()) {
                // Status 5 is sent only while the service is available; the settings check runs
                // either way.
                gallevoImpl.notifyStatus(context, 5);
            }

            gallevoImpl.getSettingsManager().maybeExecuteCompleteSettingsCheck(context, null);
        }

        gallevoImpl = GallevoImpl.getInstance(appContext);
        if (gallevoImpl != null) {
            gallevoImpl.getDriveStateManager().startSdkIfPermitted(appContext);

            // refresh is called only when no trip manager exists yet.
            if (gallevoImpl.getTripManager() == null) {
                gallevoImpl.refresh();
            }
            SdkHelper.maybeLogPowerSaveMode(appContext);
        }
    }
}
