/*
 * Keeps a single wakeup broadcast to WakeupReceiver scheduled on the elapsed-realtime clock. It
 * waits 5 or 15 minutes depending on upload settings and whether a trip manager exists, and it
 * cancels the alarm when neither upload, the device nor a trip needs it. Access goes through a
 * lazily created instance. A shared lock makes each cancel-then-set sequence in setAlarm, and each
 * cancel in cancelAlarm, run one at a time.
 */
package com.gallevo.sdk.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallevo.sdk.detection.SdkHelper;
import com.gallevo.sdk.detection.GallevoImpl;
import com.gallevo.sdk.detection.GallevoPreferences;
import com.gallevo.sdk.receiver.WakeupReceiver;
import com.gallevo.sdk.utilities.DeviceUtils;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.OsVersionUtils;

public class WakeupAlarmManager {

    private final static String TAG = "WakeupAlarmManager";
    /**
     * Chosen when upload is enabled or a trip manager exists. Otherwise the 15-minute value is
     * used.
     */
    private final static long WAKEUP_ALARM_DURATION_WHEN_IDLE_SHORT = 300000; // 5 minutes;
    private final static long WAKEUP_ALARM_DURATION_WHEN_IDLE_LONG = 900000; // 15 minutes;

    private final Object lock = new Object();

    private static WakeupAlarmManager INSTANCE = null;

    private WakeupAlarmManager(){}

    public static WakeupAlarmManager getInstance(){
        if (INSTANCE == null) {
            INSTANCE = new WakeupAlarmManager();
        }
        return INSTANCE;
    }

    public void setAlarm(Context context) {
        GallevoImpl gallevoImpl = GallevoImpl.getInstance(context);
        // Without an SDK instance the method returns before touching AlarmManager, so any alarm
        // already scheduled stays as it is.
        if (gallevoImpl == null) {
            return;
        }
        GallevoPreferences gallevoPreferences = GallevoPreferences.getInstance(context);
        TripManager tripManager = gallevoImpl.getTripManager();
        // "Driving" here only means getTripManager returned a non-null manager.
        final boolean isDriving = tripManager != null;
        final boolean shouldUpload = SdkHelper.isUploadEnabled(gallevoPreferences.getSdkConfig());
        // The alarm is dropped only when all three hold: no upload, the device allows skipping,
        // and no trip manager exists.
        if (!shouldUpload && DeviceUtils.canSkipWakeupAlarm() && !isDriving) {
            cancelAlarm(context);
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // For example, with upload off, no trip manager and a device that cannot skip, the alarm
        // fires 900000 ms after now.
        final long alarmDuration = (shouldUpload || isDriving) ?
                WAKEUP_ALARM_DURATION_WHEN_IDLE_SHORT :
                WAKEUP_ALARM_DURATION_WHEN_IDLE_LONG;
        synchronized (lock) {
            // Request code 0 and the same WakeupReceiver intent are used in cancelAlarm, so both
            // methods refer to one PendingIntent. Cancelling first replaces any earlier alarm
            // instead of adding a second.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, 0,
                            new Intent(context, WakeupReceiver.class), 0);
            alarmManager.cancel(pendingIntent);

            final Boolean idleTimeoutExactEnabled =
                    SdkHelper.getOrDefaultConfig(gallevoPreferences.getSdkConfig()).useExactAlarmsAndroid;

            // Exact timing needs both OS support and a config flag that is explicitly TRUE. A null
            // flag counts as off.
            if (OsVersionUtils.supportsExactAlarms() && Boolean.TRUE.equals(idleTimeoutExactEnabled)) {
                if (DeviceUtils.supportsAllowWhileIdle()) {
                    // The allow-while-idle variant lets the alarm fire even while the device is in
                    // idle mode.
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + alarmDuration,
                            pendingIntent);
                } else {
                    alarmManager.setExact(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + alarmDuration,
                            pendingIntent);
                }
            } else {
                // The inexact set lets the system shift delivery to batch it with other alarms.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmDuration,
                        pendingIntent);
            }
            Logger.d(TAG, "setAlarm", "Setting alarm for " + alarmDuration);
        }
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        synchronized (lock) {
            Logger.d(TAG, "unsetAlarm", "Stopping alarm");
            // Builds the same PendingIntent as setAlarm, so this cancels the alarm that setAlarm
            // scheduled.
            alarmManager.cancel(PendingIntent
                    .getBroadcast(context, 0, new Intent(context, WakeupReceiver.class), 0));
        }
    }
}
