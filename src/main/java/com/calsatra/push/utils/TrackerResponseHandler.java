/*
 * Copies selected fields of a tracker-info response into a new JSON object and writes that object
 * to AppPrefs in one putAllFromJson call. Along the way it updates several shared singletons in
 * order: subscription level, logo, feature flags and parsed settings all change before preferences
 * are written. A JSONException raised after some of these steps leaves their effects in place,
 * stores nothing and returns false. After a successful store, analytics is told to listen for auth
 * changes.
 */
package com.calsatra.push.utils;

import com.calsatra.push.AnalyticsTracker;
import com.calsatra.push.AppPrefs;
import com.calsatra.push.global.SubscriptionLevel;
import com.calsatra.push.inspection.FeatureFlags;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the tracker info JSON in `AppPrefs`.
 */
public final class TrackerResponseHandler {

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns false for null input or any JSONException. tracker_id and tier_level are
         * required; optional keys that are absent or null are skipped.
         */
        public final boolean saveTrackerInfo(JSONObject jsonObject) {
            if (jsonObject == null) {
                return false;
            }

            try {
                JSONObject trackerJson = new JSONObject();
                trackerJson.put("tracker_id", jsonObject.getString("tracker_id"));
                // optString yields an empty string when client_name is missing, so client is
                // always written.
                trackerJson.put("client", jsonObject.optString("client_name"));

                String tierLevel = jsonObject.getString("tier_level");
                trackerJson.put("subscription_level", tierLevel);
                SubscriptionLevel.getInstance().setLevel(tierLevel);

                // The logo is stored and refreshed only when both the url and the hash are present
                // and non-null.
                if (!jsonObject.isNull("logo_url") && !jsonObject.isNull("logo_hash")) {
                    String logoUrl = jsonObject.optString("logo_url");
                    String logoHash = jsonObject.optString("logo_hash");
                    trackerJson.put("logo_url", logoUrl);
                    trackerJson.put("logo_hash", logoHash);
                    AppUtils2.updateLogo(logoUrl, logoHash);
                }

                if (!jsonObject.isNull("app_features")) {
                    trackerJson.put("app_features", jsonObject.getJSONArray("app_features").toString());
                    trackerJson.put("kAppFeaturesEnabled", true);
                }

                if (!jsonObject.isNull("t24_settings")) {
                    trackerJson.put("twilio_number", jsonObject.optJSONObject("t24_settings").optString("text_number"));
                }

                // An absent or null gsi_enabled resets both the flag and the contact. A present
                // false value only sets the flag and leaves any stored contact as it is.
                if (!jsonObject.isNull("gsi_enabled")) {
                    boolean gsiEnabled = jsonObject.optBoolean("gsi_enabled");
                    FeatureFlags.INSTANCE.setGsiEnabled(gsiEnabled);
                    if (gsiEnabled && !jsonObject.isNull("gsi_contact")) {
                        FeatureFlags.INSTANCE.setGsiContact(jsonObject.getJSONObject("gsi_contact").toString());
                    }
                } else {
                    FeatureFlags.INSTANCE.setGsiEnabled(false);
                    FeatureFlags.INSTANCE.setGsiContact(null);
                }

                if (!jsonObject.isNull("app_settings")) {
                    JSONObject appSettings = jsonObject.getJSONObject("app_settings");
                    trackerJson.put("app_settings", appSettings.toString());
                    // Parsed immediately, which also saves the settings under app_settings and may
                    // broadcast a UI update, before the tracker JSON is stored.
                    AppSettings.parseSettings(appSettings.toString());
                }

                // optBoolean treats a missing key as false. When it is true, phone_number becomes
                // required.
                if (jsonObject.optBoolean("sms_fallback_enabled")) {
                    trackerJson.put("sms_num_verified", true);
                    trackerJson.put("sms_number", jsonObject.getString("phone_number"));
                }

                if (!jsonObject.isNull("client_id")) {
                    trackerJson.put("client_id", jsonObject.optInt("client_id"));
                }

                // All collected keys are written in this single call, which is reached only if
                // every earlier step succeeded.
                AppPrefs.getInstance().putAllFromJson(trackerJson);
                AnalyticsTracker.companion.listenAuthChanges();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Static instance through which callers reach saveTrackerInfo; the null marker selects the
     * public constructor.
     */
    public static final Companion companion = new Companion(null);
}
