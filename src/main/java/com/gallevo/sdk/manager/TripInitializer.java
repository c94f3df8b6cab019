package com.gallevo.sdk.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallevo.sdk.receiver.SetupReceiver;
import com.gallevo.sdk.utilities.Logger;

/**
 * Sets the setup alarm: a daily wakeup aimed at SetupReceiver (request code 0), which sets it
 * again. Its PendingIntent also tells GallevoImpl.isSetup that the SDK was set up; teardown
 * cancels it.
 */
public final class TripInitializer {

    private TripInitializer() {
    }

    public static void initialize(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, SetupReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        Logger.d("SetupAlarmManager", "setAlarm", "Setting setupAlarm");
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
