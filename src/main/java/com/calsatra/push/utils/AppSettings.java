/*
 * Holds the current settings in public static fields that other code reads directly, and refills
 * them on every parseSettings call. Fields are assigned one by one as each key is read, so a
 * JSONException part way leaves earlier fields updated, later ones unchanged and contacts empty.
 * In that case nothing is saved or broadcast. On success, the shake level is also turned into a
 * shake_intensity preference.
 */
package com.calsatra.push.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.R;
import com.calsatra.push.Smart24;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the server-provided settings JSON, stores it in `AppPrefs` and broadcasts a UI update.
 */
public class AppSettings
{
    public static boolean pollingEnabled;
    public static boolean trackingEnabled;
    public static boolean heartbeatEnabled;
    public static boolean pollingLocked;
    public static boolean trackingLocked;
    public static boolean trackingIntervalLocked;
    public static boolean emergencyIntervalLocked;
    public static int trackingIntervalSeconds;
    public static int heartbeatIntervalSeconds;
    public static int emergencyIntervalSeconds;
    public static ArrayList<HashMap<String, String>> contacts;
    public static boolean shakeEnabled;
    public static boolean shakeLocked;
    /**
     * The default comes from a string resource, so loading the class needs the application
     * context.
     */
    public static String shakeLevel = Smart24.getAppContext().getString(R.string.low);

    public static void parseSettings(String jsonString)
    {
        // Replaced before parsing. Contacts are only added near the end, so a failed parse leaves
        // this list empty.
        contacts = new ArrayList<HashMap<String, String>>();
        AppPrefs prefs = AppPrefs.getInstance();

        try {

            JSONObject jsonObject = new JSONObject(jsonString);
            // Every section and every key read with a get method is required. A missing or
            // mistyped one throws JSONException, which is caught below.
            JSONObject polling = jsonObject.getJSONObject("polling");
            JSONObject tracking = jsonObject.getJSONObject("tracking");
            JSONObject emergency = jsonObject.getJSONObject("emergency");
            JSONObject shake = jsonObject.getJSONObject("shake_for_emergency");
            JSONObject heartbeat = jsonObject.getJSONObject("heartbeat");
            JSONArray contactsJSONArray = jsonObject.getJSONArray("contacts");

            pollingEnabled = polling.getBoolean("enabled");
            pollingLocked = polling.getBoolean("locked");

            trackingEnabled = tracking.getBoolean("enabled");
            trackingIntervalSeconds = tracking.getInt("interval_seconds");
            trackingIntervalLocked = tracking.getBoolean("interval_locked");
            trackingLocked = tracking.getBoolean("locked");

            emergencyIntervalSeconds = emergency.getInt("interval_seconds");
            emergencyIntervalLocked = emergency.getBoolean("interval_locked");

            shakeEnabled = shake.getBoolean("enabled");
            shakeLocked = shake.getBoolean("locked");
            shakeLevel = shake.getString("level");

            // The level is compared case-insensitively: low maps to 45, med to 35, high to 25, and
            // any other text to 35.
            if (shake.getString("level").equalsIgnoreCase("low")) {
                prefs.putFloat("shake_intensity", 45F);
            } else {
                if (!shake.getString("level").equalsIgnoreCase("med")) {
                    if (!shake.getString("level").equalsIgnoreCase("high")) {
                        prefs.putFloat("shake_intensity", 35F);
                    } else {
                        prefs.putFloat("shake_intensity", 25F);
                    }
                } else {
                    prefs.putFloat("shake_intensity", 35F);
                }
            }

            heartbeatEnabled = heartbeat.getBoolean("enabled");
            heartbeatIntervalSeconds = heartbeat.getInt("interval_seconds");

            // Each contact becomes a map of phone, title and default, with default stored as the
            // text "true" or "false".
            if (contactsJSONArray.length() > 0) {
                for (int i = 0; i < contactsJSONArray.length(); ++i) {
                    HashMap<String,String> map = new HashMap<String,String>();
                    map.put("phone", contactsJSONArray.getJSONObject(i).getString("phone"));
                    map.put("title", contactsJSONArray.getJSONObject(i).getString("title"));
                    map.put("default", String.valueOf(contactsJSONArray.getJSONObject(i).getBoolean("default")));
                    AppSettings.contacts.add(map);
                }
            } else {
                contacts.clear();
            }

            // Reached only after every field and contact has parsed, so the stored copy is the
            // whole object just applied.
            prefs.putString("app_settings", jsonObject.toString());

            // When location is not active, the fields and preference are still updated but no
            // broadcast is sent.
            if (Smart24.isLocationActive()) {
                sendUpdateBroadcast();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void sendUpdateBroadcast() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posted to the main looper, so the broadcast is sent from the main thread whichever
        // thread called parseSettings.
        mainHandler.post(() -> LocalBroadcastManager.getInstance(Smart24.getAppContext())
                .sendBroadcast(new Intent("update_ui")));
    }
}
