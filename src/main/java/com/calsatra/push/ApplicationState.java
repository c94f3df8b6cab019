package com.calsatra.push;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.global.ReportSender;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;
import com.calsatra.push.utils.MixPanelManager;
import com.calsatra.push.utils.NotificationHelper;

import org.json.JSONException;

/**
 * Singleton {@link LifecycleObserver} which tracks whether the application
 * is in the foreground and reacts to its start, stop and destroy events.
 */
public final class ApplicationState implements LifecycleObserver {
    /**
     * Single shared observer. It must be registered with a lifecycle owner for the event methods
     * below to run.
     */
    public static final ApplicationState instance = new ApplicationState();
    private static final String className = ApplicationState.class.getName();
    private static boolean inForeground = false;

    private ApplicationState() {
    }

    /**
     * Called on the ON_DESTROY lifecycle event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void applicationIsDestroyed() {
        MixPanelManager.INSTANCE.flush();
    }

    /**
     * Called on the ON_STOP lifecycle event (app goes to background).
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void applicationIsInBackground() {
        // app moved to background
        AppUtils2.logDebug(className, "applicationIsInBackground");
        inForeground = false;
        // Stores server time in seconds so that ON_START can measure how long the app stayed in
        // the background.
        AppPrefs.getInstance().putLong("bg_timestamp", AppUtils.helper.getServerTimeSeconds());
        LocationHandler.instance.updateLocationRequest();
    }

    /**
     * Called on the ON_START lifecycle event (app comes to foreground).
     *
     * @throws JSONException if a payload could not be built
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void applicationIsInForeground() throws JSONException {
        AppUtils2.logDebug(className, "applicationIsInForeground");
        inForeground = true;
        // app moved to foreground
        new ConnectivityReceiver.ConnectivityCheckTask(Smart24.getAppContext())
                .execute();
        NotificationHelper.INSTANCE.clearAllNotifications();
        if (Smart24.isLocationActive()) {
            final AppPrefs prefs = AppPrefs.getInstance();
            // Defaults to the current server time, so a missing stamp gives a difference of about
            // 0 and skips the refresh below.
            final long bgTimeStamp = prefs.getLong("bg_timestamp", AppUtils.helper.getServerTimeSeconds());
            final long currentTimeStamp = AppUtils.helper.getServerTimeSeconds();
            final long diff = currentTimeStamp - bgTimeStamp;
            // Refreshes only after more than 60 seconds in the background. For example, stamp 1000
            // and now 1061 give 61, so it runs; 1060 does not.
            if (diff > 60) {
                // seconds
                SyncManager.INSTANCE.fetchStatus();
                ReportSender.Companion.retryPendingReports();
                // Defaults to true, so a missing flag never triggers a post.
                if (!prefs.getBoolean("settings_sent", true)) {
                    PushActions.postTrackingState(false);
                }
                Smart24.getDatabase().clearOldReports();
            }
        }
        // Runs on every return to the foreground, whether or not location is active.
        LocationHandler.instance.updateLocationRequest();
    }

    public final boolean isInForeground() {
        return inForeground;
    }
}
