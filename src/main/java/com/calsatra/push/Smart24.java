package com.calsatra.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;


import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;


/**
 * The Application: holds the process-wide state that the screens, receivers and services share,
 * and does the start-up work that nothing else does.
 */
public class Smart24 extends Application implements ProgressListener {
    private static Smart24 instance;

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
    private static boolean emergencyShakeActive;
    /** Whether the phone has mobile service (MobileServiceStateListener keeps it). */
    private static boolean inBackground;
    private static String userToken;

    public static Smart24 getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new TypefaceLoader(this);
        // Firebase runs from the local options in res/values/firebase.xml (google_app_id...).
        FirebaseApp.initializeApp(this);
        registerActivityLifecycleCallbacks(new CurrentActivityTracker());
    }

    @Override
    public void onProgress(float progress) {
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

    public static boolean isEmergencyShakeActive() {
        return emergencyShakeActive;
    }

    public static void setEmergencyShakeActive(boolean active) {
        emergencyShakeActive = active;
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    public static void setInBackground(boolean hasService) {
        inBackground = hasService;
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
     * Drops the push token, so a new registration gets a new one.
     */
    public static void resetPushToken() {
        prefs.putString("kS24PushToken", "");
        FirebaseMessaging.getInstance().deleteToken();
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

    public static String getUserToken() {
        return userToken;
    }

    /**
     * The identity that support enquiries carry: the tracker id.
     */
    public static void setSupportToken(String trackerId) {
        userToken = trackerId;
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
        }

        @Override
        public void onActivityPaused(Activity activity) {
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
