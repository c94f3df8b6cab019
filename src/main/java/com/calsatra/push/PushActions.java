/*
 * Static handlers that turn server messages, polls, geofence results, settings and
 * subscription-tier changes into local reports, database rows, notifications and setting changes.
 * Several paths do nothing unless Smart24 reports location as active or
 * LocationHandler.lastLocation is set. Reports leave through ReportSender.sendLocationReport. UI
 * updates and broadcasts are posted to a main-looper Handler so they run on the main thread
 * whatever thread called in. AppSettings holds the shared tracking and polling flags that settings
 * and tier changes rewrite.
 */
package com.calsatra.push;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.MessagingController;
import com.calsatra.push.fragment.HomeFragment;
import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.global.ReportSender;
import com.calsatra.push.global.SubscriptionLevel;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.api.SettingsApi;
import com.calsatra.push.utils.AppSettings;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;
import com.calsatra.push.utils.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActions {
    /**
     * When a refresh is needed, the sync service is deactivated and restarted and nothing else
     * happens. Otherwise a notification and a POLL_SETTING_SENT activity event follow only when
     * the settings were sent and notify is set. Both Booleans are unboxed, so they must be
     * non-null, and null is returned on every path.
     */
    static Unit onSettingsSent(boolean notify, Boolean sent, Boolean refreshNeeded) {
        if (refreshNeeded) {
            SyncManager.INSTANCE.deactivateAndRestart();
            return null;
        }
        if (sent && notify) {
            NotificationHelper.INSTANCE.showMessage(null, Smart24.getAppContext().getString(R.string.settings_sent_to_moni_team));
            AppUtils.Helper helper = AppUtils.helper;
            helper.postActivityEvent(ActivityLog.ActivityType.POLL_SETTING_SENT, (int) helper.getServerTimeSeconds(), null);
        }
        return null;
    }

    public static void processMessage(JSONObject message) {
        JSONObject report = new JSONObject();
        try {
            report.put("emergency", Smart24.isEmergencyActive());
            report.put("report_type", "message");
            report.put("battery_level", AppUtils2.getBatteryPercent());
            report.put("timestamp", message.getString("timestamp"));
            String cannedIdText = message.getString("canned_id");
            // A canned_id of "null" in any letter case becomes -1, meaning no canned text; any
            // other value is parsed as an integer.
            int cannedId = !cannedIdText.equalsIgnoreCase("null") ? Integer.parseInt(cannedIdText) : -1;
            JSONObject content = new JSONObject();
            content.put("canned_id", cannedId);
            content.put("message", message.getString("message"));
            report.put("message", content);
            String text = message.getString("message");
            // For a canned message, the code at index canned_id in ReportCodes.REPORT_CODES is put
            // before the text, so canned_id 3 with "On my way" is stored as that code, a space and
            // "On my way".
            if (cannedId != -1) {
                text = ReportCodes.REPORT_CODES.getCodes()[message.getInt("canned_id")] + " " + text;
            }
            saveMessage(text, report, message.getInt("message_id"), message.getInt("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores and notifies, raises the unread count by one, then passes the message id to
     * SyncManager.markMessagesRead; an exception at any step is printed and skips the steps after
     * it.
     */
    private static void saveMessage(String text, JSONObject report, int messageId, int timestamp) {
        try {
            storeMessage(text, report, messageId, timestamp);
            updateUnreadBadge(1);
            List<Integer> messageIds = new ArrayList<>();
            messageIds.add(Integer.valueOf(messageId));
            SyncManager.INSTANCE.markMessagesRead(messageIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendPollResponse(int pollId) {
        // No report is sent until a location has been recorded; if putting poll_id fails, the
        // report still goes out with empty extras.
        Location location = LocationHandler.lastLocation;
        if (location != null) {
            JSONObject extras = new JSONObject();
            try {
                extras.put("poll_id", pollId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ReportSender.Companion.sendLocationReport(location, "poll_asset", null, extras);
        }
    }

    /**
     * When location is active but polling is off, the request is refused with a notification and a
     * POLL_GPS_DENIED event stamped with server time in seconds, cast to int.
     */
    static void pollLocation() {
        if (!Smart24.isLocationActive()) {
            return;
        }
        if (AppSettings.pollingEnabled) {
            LocationHandler.instance.requestPoll();
            return;
        }
        NotificationHelper.INSTANCE.showMessage(null, Smart24.getAppContext().getString(R.string.cannot_sent_location_poll_off));
        AppUtils.Helper helper = AppUtils.helper;
        helper.postActivityEvent(ActivityLog.ActivityType.POLL_GPS_DENIED, (int) helper.getServerTimeSeconds(), null);
    }

    /**
     * Sends the current settings only while location is active, with a FlagUpdater that carries
     * the notify flag.
     */
    public static void postTrackingState(boolean notify) throws JSONException {
        if (Smart24.isLocationActive()) {
            SettingsApi.Companion.sendSettings(new FlagUpdater(notify));
        }
    }

    /**
     * Each stored row gets a new id from AppUtils2.getAndIncrementId and keeps the server's
     * message id and timestamp, with type "message" and state "received".
     */
    private static void storeMessage(String text, JSONObject report, int messageId, int timestamp) {
        Smart24.getDatabase().saveReport(AppUtils2.getAndIncrementId(), messageId, "p2d", report.toString(), "message", timestamp, "received");
        NotificationHelper.INSTANCE.showMessage(null, Smart24.getAppContext().getString(R.string.new_msg_received));
    }

    static void disableEmergency() {
        // The check means the flag is cleared, the home fragment updated on the main thread and
        // the user notified only once per active emergency.
        if (Smart24.isEmergencyActive()) {
            Smart24.setEmergencyActive(false);
            new Handler(Looper.getMainLooper()).post(() -> HomeFragment.Companion.setEmergencyState(Boolean.FALSE));
            NotificationHelper.INSTANCE.showMessage(null, Smart24.getAppContext().getString(R.string.moni_team_disabled_emergency));
        }
    }

    public static void sendReport(String reportType) {
        Location location = LocationHandler.lastLocation;
        if (location != null) {
            ReportSender.Companion.sendLocationReport(location, reportType, null, null);
            // The local time is saved under last_report_time only when a report was actually sent.
            AppPrefs.getInstance().putLong("last_report_time", AppUtils.helper.getLocalTimeSeconds());
        }
    }

    /**
     * The geofence report is always sent; status is added only when safetyStatus is not UNKNOWN,
     * as its ordinal number.
     */
    public static void handleGeofence(float distance, String pollId, boolean inside, Location location, ZoneStatus zoneStatus, SafetyStatus safetyStatus, boolean notify) {
        JSONObject extras = new JSONObject();
        try {
            extras.put("poll_id", pollId);
            extras.put("distance", distance);
            extras.put("is_inside", inside);
            if (safetyStatus != SafetyStatus.UNKNOWN) {
                extras.put("status", safetyStatus.ordinal());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ReportSender.Companion.sendLocationReport(location, "poll_geofence", null, extras);
        // Notifications need notify. Zone value 0 uses the searchlight_inside text and 1 uses
        // searchlight_entry, both with an alert sound. Value 2 uses searchlight_exit with no
        // sound, and any other value shows nothing.
        if (zoneStatus.getValue() == 0 && notify) {
            NotificationHelper.INSTANCE.showGeofenceNotification(Smart24.getAppContext().getString(R.string.searchlight_warning), Smart24.getAppContext().getString(R.string.searchlight_inside));
            AppUtils2.playAlert();
        } else if (zoneStatus.getValue() == 1 && notify) {
            NotificationHelper.INSTANCE.showGeofenceNotification(Smart24.getAppContext().getString(R.string.searchlight_warning), Smart24.getAppContext().getString(R.string.searchlight_entry));
            AppUtils2.playAlert();
        } else if (zoneStatus.getValue() == 2 && notify) {
            NotificationHelper.INSTANCE.showGeofenceNotification(Smart24.getAppContext().getString(R.string.searchlight), Smart24.getAppContext().getString(R.string.searchlight_exit));
        }
    }

    /**
     * The settings are always parsed into AppSettings and confirmed by notification. An immediate
     * tracking report and a new location request follow only with location active, no emergency,
     * normal tracking allowed by FeatureFlags and tracking enabled in the new settings.
     */
    private static void applySettings(JSONObject settings) {
        AppSettings.parseSettings(settings.toString());
        if (Smart24.isLocationActive() && !Smart24.isEmergencyActive()) {
            if (FeatureFlags.INSTANCE.isNormalTrackingEnabled() && AppSettings.trackingEnabled) {
                sendReport("tracking");
                LocationHandler.instance.updateLocationRequest();
            }
        }
        NotificationHelper.INSTANCE.showMessage(null, Smart24.getAppContext().getString(R.string.settings_updated));
    }

    static void onSettingsReceived(JSONObject settings) {
        if (Smart24.isLocationActive()) {
            applySettings(settings);
        }
        // Refreshed even when location is off and the settings were not applied.
        LocationHandler.instance.updateLocationRequest();
    }

    /**
     * Records the new level, then opens the home screen in the foreground or, in the background,
     * shows a tier notification for any level but t0. The two posted runnables run in order on the
     * main thread after this returns.
     */
    public static void handleStateChange(String level) {
        SubscriptionLevel.getInstance().setLevel(level);
        if (ApplicationState.instance.isInForeground()) {
            startHomeActivity();
        } else if (!level.equalsIgnoreCase("t0")) {
            NotificationHelper.INSTANCE.showTierChangedNotification();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // Levels compare ignoring case. t1 and t5 turn tracking off and polling on and save;
            // t2 and t0 reload saved app_settings or the defaults and report if location is
            // active. All four then stop drive detection if it is enabled. t3 reloads and reports
            // the same way and starts drive detection only below Android Q; other levels change
            // nothing.
            if (level.equalsIgnoreCase("t1")) {
                AppSettings.trackingEnabled = false;
                AppSettings.pollingEnabled = true;
                AppUtils2.saveAppSettings();
                if (!DriveManager.Companion.isDriveDetectionEnabled()) {
                    return;
                }
            } else if (level.equalsIgnoreCase("t2") || level.equalsIgnoreCase("t0")) {
                AppSettings.parseSettings(Smart24.prefs.getString("app_settings", AppUtils2.getDefaultSettings().toString()));
                if (Smart24.isLocationActive()) {
                    sendReport("tracking");
                }
                if (!DriveManager.Companion.isDriveDetectionEnabled()) {
                    return;
                }
            } else if (level.equalsIgnoreCase("t3")) {
                AppSettings.parseSettings(Smart24.prefs.getString("app_settings", AppUtils2.getDefaultSettings().toString()));
                if (Smart24.isLocationActive()) {
                    sendReport("tracking");
                }
                if (!AppUtils.helper.isAndroidQOrLater()) {
                    DriveManager.Companion.startDriveDetection();
                }
                return;
            } else if (level.equalsIgnoreCase("t5")) {
                AppSettings.trackingEnabled = false;
                AppSettings.pollingEnabled = true;
                AppUtils2.saveAppSettings();
                if (!DriveManager.Companion.isDriveDetectionEnabled()) {
                    return;
                }
            } else {
                return;
            }
            Smart24.stopDriveDetection();
        });
        handler.post(() -> {
            // Refreshes contacts and the report interval text when HomeController is current;
            // otherwise only contacts visibility, and only in the foreground.
            if (Smart24.currentActivity instanceof HomeController) {
                HomeFragment.Companion companion = HomeFragment.Companion;
                companion.updateContactsVisibility();
                companion.updateReportIntervalText();
            } else if (ApplicationState.instance.isInForeground()) {
                HomeFragment.Companion.updateContactsVisibility();
            }
        });
    }

    private static void startHomeActivity() {
        // Built from the current activity but launched through the application context, with a
        // tier_change extra of true.
        Intent intent = new Intent(Smart24.currentActivity, HomeController.class);
        // Needed because the start goes through the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tier_change", true);
        Smart24.getAppContext().startActivity(intent);
    }

    public static void updateUnreadBadge(int count) {
        if (Smart24.isMessagingActive) {
            new Handler(Looper.getMainLooper()).post(() -> LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(new Intent("reload")));
        }
        // With the messaging screen open, its list is reloaded directly and the stored count is
        // left alone. Otherwise count is added to unread_count (2 unread plus 1 stores 3), and
        // update_badge is broadcast if the app is in the foreground when the post runs.
        if (Smart24.currentActivity instanceof MessagingController) {
            MessagingController.Companion.reloadMessages();
        } else {
            AppPrefs prefs = AppPrefs.getInstance();
            prefs.putInt("unread_count", prefs.getInt("unread_count", 0) + count);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ApplicationState.instance.isInForeground()) {
                    LocalBroadcastManager.getInstance(Smart24.getAppContext()).sendBroadcast(new Intent("update_badge"));
                }
            });
        }
    }
}
