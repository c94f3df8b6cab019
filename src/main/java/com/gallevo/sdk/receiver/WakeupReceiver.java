/*
 * Re-arms the wakeup alarm through WakeupAlarmManager for every broadcast on both entry paths, and
 * the flagged path ignores the active flag.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.detection.BackgroundHandlers;
import com.gallevo.sdk.manager.WakeupAlarmManager;

/**
 * BroadcastReceiver that sets the wakeup alarm again through
 * {@link com.gallevo.sdk.manager.WakeupAlarmManager}.
 */
public class WakeupReceiver extends BaseGallevoReceiver {
    @Override
    protected void onIntentReceived(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        // On the background looper setAlarm runs inline; otherwise it is posted to the background
        // handlers.
        if (Looper.myLooper() == BackgroundHandlers.getLooper()) {
            WakeupAlarmManager.getInstance().setAlarm(appContext);
        } else {
            BackgroundHandlers.post(context, new Runnable() {
                @Override
                public void run() {
                    WakeupAlarmManager.getInstance().setAlarm(appContext);
                }
            });
        }
    }

    @Override
    protected void onIntentReceivedFlagged(Context context, Intent intent, boolean isGallevoActive) {
        onIntentReceived(context, intent);
    }
}
