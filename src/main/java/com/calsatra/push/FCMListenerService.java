package com.calsatra.push;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calsatra.push.global.LocationHandler;
import com.calsatra.push.inspection.ActivityLog;
import com.calsatra.push.inspection.FeatureFlags;
import com.calsatra.push.inspection.PollGeofence;
import com.calsatra.push.sync.ApiConfig;
import com.calsatra.push.sync.SyncManager;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import java.util.Map;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link FirebaseMessagingService} from which
 * messages like commands and sl zones are received from the server.
 * {@link CommandType} and {@link ZoneStatus} are used for the purpose.
 */
public final class FCMListenerService extends FirebaseMessagingService {

    public static final Companion Companion = new Companion();
    private static final String TAG = FCMListenerService.class.getSimpleName();

    /**
     * Converts the push data map to JSON. "type" selects the command, and "content" and
     * "app_settings" hold nested JSON strings. A JSONException from malformed JSON or a missing
     * required key aborts the whole message with only a stack trace.
     */
    private final void handleMessageData(Map<String, String> data) {
        try {
            final JSONObject intent = new JSONObject(data);
            final String action = intent.optString("type");
            // if the content are present for the current command then it is
            // constructed
            final String textContent = intent.optString("content");
            // optString returns an empty string for an absent key, so an absent content becomes
            // null.
            final JSONObject content = (textContent == null || textContent.length() == 0) ? null : new JSONObject(textContent);

            // if the app_settings are present for the current command then it is
            // constructed implicitly
            final String settings = intent.optString("app_settings");
            // Parsed before the type check, so a malformed app_settings aborts every command,
            // including those that ignore it.
            final JSONObject settingObject = (settings == null || settings.length() == 0) ? null : new JSONObject(settings);

            // A blank or missing type is ignored, but only after both payloads above were parsed.
            if (action == null || StringsKt.isBlank(action)) return;
            if (action.equals(CommandType.SetSettings.toString())) {
                if (settingObject != null) {
                    AppUtils2.playAlert();
                    final ActivityLog activityLog =
                            new ActivityLog(ActivityLog.ActivityType.SET_SETTING_RECEIVED,
                                    (int) AppUtils.helper.getServerTimeSeconds(), null);
                    Smart24.getDatabase().insertActivity(activityLog);
                    AppUtils2.logDebug(TAG, settingObject.toString());
                    PushActions.onSettingsReceived(settingObject);
                }
            } else if (action.equals(CommandType.Tier.toString())) {
                if (content == null) return;
                // The tier change is applied only while location tracking is active.
                if (Smart24.locationActive) {
                    PushActions.handleStateChange(content.getString("tier_level"));
                }
            } else if (action.equals(CommandType.PollAsset.toString())) {
                if (content == null) return;
                PushActions.sendPollResponse(content.getInt("poll_id"));
            } else if (action.equals(CommandType.SmsFallbackReset.toString())) {
                if (content == null) return;
                AppPrefs.getInstance().putString("twilio_number", content.getString("value"));
            } else if (action.equals(CommandType.DeleteGeofence.toString())) {
                if (content == null) return;
                final String pollId = content.getString("poll_id");
                GeofenceManager.getInstance().removeGeofence(pollId);
            } else if (action.equals(CommandType.Message.toString())) {
                if (content == null) return;
                AppUtils2.playAlert();
                PushActions.processMessage(content);
            } else if (action.equals(CommandType.PanicReset.toString())) {
                final ActivityLog activityLog =
                        new ActivityLog(ActivityLog.ActivityType.EMERGENCY_RESET,
                                (int) AppUtils.helper.getServerTimeSeconds(), null);
                Smart24.getDatabase().insertActivity(activityLog);
                SyncManager.INSTANCE.setEmergency(false);
                PushActions.disableEmergency();
            } else if (action.equals(CommandType.PollSettings.toString())) {
                final ActivityLog activityLog =
                        new ActivityLog(ActivityLog.ActivityType.POLL_SETTING_RECEIVED,
                                (int) AppUtils.helper.getServerTimeSeconds(), null);
                Smart24.getDatabase().insertActivity(activityLog);
                AppUtils2.playAlert();
                PushActions.postTrackingState(true);
            } else if (action.equals(CommandType.PollGPS.toString())) {
                final ActivityLog activityLog =
                        new ActivityLog(ActivityLog.ActivityType.POLL_GPS_RECEIVED,
                                (int) AppUtils.helper.getServerTimeSeconds(), null);
                Smart24.getDatabase().insertActivity(activityLog);
                AppUtils2.playAlert();
                PushActions.pollLocation();
            } else if (action.equals(CommandType.Deactivated.toString())) {
                if (AppUtils2.isRegistered()) {
                    SyncManager.INSTANCE.deactivateAndRestart();
                }
            } else if (action.equals(CommandType.PollGeofence.toString())) {
                if (content == null) return;
                LocationHandler.instance.requestLastLocation();
                final PollGeofence geoFence = new PollGeofence(content, SafetyStatus.UNKNOWN);
                final boolean added = GeofenceManager.getInstance().addGeofence(geoFence, false);
                // The activity log is written only when addGeofence returns true.
                if (added) {
                    final ActivityLog activityLog =
                            new ActivityLog(ActivityLog.ActivityType.SL_RECEIVED,
                                    (int) AppUtils.helper.getServerTimeSeconds(), null);
                    Smart24.getDatabase().insertActivity(activityLog);
                }
                final Runnable runnable;
                final Location lastLocation = LocationHandler.lastLocation;
                // With no known location, the poll is acknowledged as not inside, without any
                // distance check.
                if (lastLocation == null) {
                    runnable = () -> resetGeofenceState(geoFence);
                    new Handler(Looper.getMainLooper()).post(runnable);
                } else {
                    // Distance is measured from the zone centre to the last known location. Both
                    // callbacks are posted to the main looper.
                    final Location location = new Location("");
                    location.setLatitude(geoFence.latitude);
                    location.setLongitude(geoFence.longitude);
                    final float distanceInMeters = location.distanceTo(lastLocation);
                    runnable = () -> handleGeofenceDistance(distanceInMeters, geoFence, added);
                    new Handler(Looper.getMainLooper()).post(runnable);
                }
            } else if (action.equals(CommandType.SetFeatures.toString())) {
                if (content == null) return;
                // get throws if the key is absent, which ends handling through the JSONException
                // catch. The raw text is stored before it is parsed.
                final String appFeatures = content.get("app_features").toString();
                AppPrefs.getInstance().putString("app_features", appFeatures);
                AppPrefs.getInstance().putBoolean("kAppFeaturesEnabled", true);
                FeatureFlags.INSTANCE.parseAppFeatures(appFeatures);
            } else if (action.equals(CommandType.UrlCommand.toString())) {
                if (content == null) return;
                final String one = content.get("one").toString();
                final String oneToken = content.get("one_token").toString();
                // Both "one" and "one_token" are required; either missing aborts the command.
                ApiConfig.Companion.saveCustomEndpoint(one, oneToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final void resetGeofenceState(PollGeofence geoFence) {
        SyncManager.INSTANCE.acknowledgePoll(geoFence.pollId, false);
    }

    private static final void handleGeofenceDistance(float distanceInMeters, PollGeofence geoFence, boolean added) {
        final ActivityLog.ActivityType activityType;
        // Strictly less than radius counts as inside. For example, with radius 100, a distance of
        // 99.9 is inside and 100.0 is outside.
        if (distanceInMeters < geoFence.radius) {
            activityType = ActivityLog.ActivityType.SL_ACKEDINSIDE;
            SyncManager.INSTANCE.acknowledgePoll(geoFence.pollId, true);
            // Only the inside case goes on to handleGeofence; outside is only acknowledged.
            PushActions.handleGeofence(distanceInMeters, geoFence.pollId, true, LocationHandler.lastLocation, ZoneStatus.INSIDE, SafetyStatus.UNKNOWN, added);
        } else {
            activityType = ActivityLog.ActivityType.SL_ACKEDOUTSIDE;
            SyncManager.INSTANCE.acknowledgePoll(geoFence.pollId, false);
        }
        if (added) {
            final ActivityLog activityLog =
                    new ActivityLog(activityType,
                            (int) AppUtils.helper.getServerTimeSeconds(), null);
            Smart24.getDatabase().insertActivity(activityLog);
        }
    }

    /**
     * Called when message is received.
     *
     * @param message {@link RemoteMessage} instance which was received
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        message.getData().isEmpty();
        final Map<String, String> data = message.getData();
        // Empty data yields a blank type, so nothing is done.
        handleMessageData(data);
    }

    /**
     * Called when task is removed from Recents
     *
     * @param intent Intent of the removed task
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        final AppPrefs prefs = AppPrefs.getInstance();
        // Only overwrites an existing key; the flag is never created here.
        if (prefs.contains("app_closed")) {
            prefs.putBoolean("app_closed", true);
        }
    }

    /**
     * Called when a new token is received.
     *
     * @param token new token by string value
     */
    @Override
    public void onNewToken(String token) {
        // The token is stored before it is registered with the server.
        AppPrefs.getInstance().putString("kS24PushToken", token);
        AppUtils.helper.subscribeGeneralTopic();
        SyncManager.INSTANCE.registerPushToken(token);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
