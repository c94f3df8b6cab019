/*
 * Carries an intent that BaseGallevoReceiver posts when a partial trip exists and it had to start
 * the trip service. run passes the receiver, context and intent to processIntent. execute starts
 * the service when there is no GallevoImpl or no trip manager.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.detection.ScheduledTask;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.services.GallevoServiceManager;

class CancelableIntentTask implements ScheduledTask {

    final BaseGallevoReceiver receiver;
    final Context context;
    final Intent intent;

    CancelableIntentTask(BaseGallevoReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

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
        BaseGallevoReceiver.processIntent(receiver, context, intent);
    }
}
