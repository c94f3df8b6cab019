package com.calsatra.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.calsatra.push.activity.MessagingController;
import com.calsatra.push.fragment.HomeFragment;
import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;
import com.calsatra.push.utils.NotificationHelper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * The Application: holds the process-wide state that the screens, receivers and services share,
 * and does the start-up work that nothing else does.
 */
public class Smart24 extends Application implements ProgressListener {
    private static Smart24 instance;
    /** The app's database (Kotlin callers read the field). */
    public static AppDatabase database;

    /** The activity in the foreground, if any. */
    public static Activity currentActivity;
    /** True while the messaging screen is in the foreground. */
    public static boolean isMessagingActive;
    public static final AppPrefs prefs = AppPrefs.getInstance();
    /** The clock the reports are stamped with. */
    public static final RequestManager requestManager = new RequestManager();

    /** Tracking, reporting and the receivers have been set up in this process. */
    public static boolean locationActive;
    private static boolean pushEnabled;
    private static boolean emergencyActive;
    /** Whether the phone has mobile service (MobileServiceStateListener keeps it). */
    private static boolean mobileService;
    private static String supportToken;
    private static boolean receiversRegistered;

    public static Smart24 getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static AppDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new TypefaceLoader(this);
        // Firebase runs from the local options in res/values/firebase.xml (google_app_id...).
        FirebaseApp.initializeApp(this);
        NotificationHelper.INSTANCE.createNotificationChannels();
        database = new AppDatabase(this);
        registerActivityLifecycleCallbacks(new CurrentActivityTracker());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(ApplicationState.instance);
        AnalyticsTracker.companion.initDb();
        AnalyticsTracker.companion.listenAuthChanges();
        // A registered device sends its push token (FCMListenerService.onNewToken sends later ones).
        com.calsatra.push.sync.SyncManager.INSTANCE.fetchPushToken();
        // Shaking for emergency works from the start when the saved settings (the defaults until
        // some are saved) have it on, started as SettingsController starts it. isSupported runs
        // whatever the setting: it stores the context that a later start from Settings needs.
        com.calsatra.push.utils.AppSettings.parseSettings(prefs.getString("app_settings", AppUtils2.getDefaultSettings().toString()));
        if (ShakeDetector.isSupported(getApplicationContext()) && com.calsatra.push.utils.AppSettings.shakeEnabled) {
            ShakeDetector.startWithOptions(this, getShakeIntensity(), 2000);
        }
    }

    /**
     * A shake strong enough (ShakeDetector): shaking for emergency starts the emergency.
     */
    @Override
    public void onProgress(float progress) {
        if (!emergencyActive) {
            database.insertActivity(new ActivityLog(ActivityLog.ActivityType.EMERGENCY_SHAKE,
                    (int) AppUtils.helper.getServerTimeSeconds(), null));
            HomeFragment.Companion.setEmergencyState(true);
        }
    }

    public static boolean isLocationActive() {
        return locationActive;
    }

    public static void setLocationActive(boolean active) {
        locationActive = active;
    }

    public static boolean isPushEnabled() {
        return pushEnabled;
    }

    public static void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public static boolean isEmergencyActive() {
        return emergencyActive;
    }

    public static void setEmergencyActive(boolean active) {
        emergencyActive = active;
    }

    public static boolean hasMobileService() {
        return mobileService;
    }

    public static void setMobileService(boolean hasService) {
        mobileService = hasService;
    }

    /**
     * True when the phone is attached to a mobile network.
     */
    public static boolean hasCellularNetwork() {
        TelephonyManager manager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY
                && manager.getNetworkOperator() != null && !manager.getNetworkOperator().isEmpty();
    }

    /**
     * Connectivity changes drive the report queue, and unlocking the phone restarts drive
     * detection. Registered once per process.
     */
    public static synchronized void registerReceivers() {
        if (receiversRegistered) {
            return;
        }
        Context context = getAppContext();
        context.registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(new UserPresentReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
        receiversRegistered = true;
    }

    /**
     * Restarts the location service every fifteen minutes, so tracking resumes after the system
     * stopped it.
     */
    public static void scheduleLocationJob() {
        Context context = getAppContext();
        Intent intent = new Intent(context, LocationHandler.class);
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    public static void stopDriveDetection() {
        DriveManager.Companion.stopDriveDetection();
    }

    /**
     * Drops the push token, so a new registration gets a new one.
     */
    public static void resetPushToken() {
        prefs.putString("kS24PushToken", "");
        FirebaseMessaging.getInstance().deleteToken();
    }

    /**
     * Result of sending the settings: a 422 means the server no longer knows this device;
     * settings that reached the server are applied here too.
     */
    public static void handleSettingsResult(JSONObject settings, Boolean sent, Boolean refreshNeeded) {
        if (refreshNeeded) {
            com.calsatra.push.sync.SyncManager.INSTANCE.deactivateAndRestart();
        } else if (sent && settings != null) {
            com.calsatra.push.utils.AppSettings.parseSettings(settings.toString());
        }
    }

    public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The shake threshold that the shake-sensitivity setting stores (45 is the "low" default).
     */
    public static float getShakeIntensity() {
        return prefs.getFloat("shake_intensity", 45F);
    }

    public static String getSupportToken() {
        return supportToken;
    }

    /**
     * The identity that support enquiries carry: the tracker id.
     */
    public static void setSupportToken(String trackerId) {
        supportToken = trackerId;
    }

    /**
     * The time reports are stamped with, in epoch milliseconds: the device clock.
     */
    public static final class RequestManager {
        public long getCurrentTime() {
            return System.currentTimeMillis();
        }
    }

    /**
     * Keeps currentActivity and isMessagingActive up to date.
     */
    private static final class CurrentActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            isMessagingActive = activity instanceof MessagingController;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof MessagingController) {
                isMessagingActive = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
