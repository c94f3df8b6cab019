/*
 * Runs TripInitializer for setup broadcasts, the same way on both entry paths, ignoring the intent
 * and the active flag. On the background looper it initialises inline and then also posts
 * SetupRunnable, which initialises again. Off that looper, only the posted run does.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.manager.TripInitializer;

public class SetupReceiver extends BaseGallevoReceiver {
    @Override
    protected void onIntentReceived(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == BackgroundHandlers.getLooper()) {
            TripInitializer.initialize(appContext);
        }
        SetupRunnable setupRunnable = new SetupRunnable(this, appContext);
        BackgroundHandlers.post(appContext, setupRunnable);
    }

    @Override
    protected void onIntentReceivedFlagged(Context context, Intent intent, boolean isGallevoActive) {
        Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == BackgroundHandlers.getLooper()) {
            TripInitializer.initialize(appContext);
        }
        SetupRunnable setupRunnable = new SetupRunnable(this, appContext);
        BackgroundHandlers.post(appContext, setupRunnable);
    }
}
