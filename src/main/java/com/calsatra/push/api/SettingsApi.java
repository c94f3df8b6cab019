/*
 * Uploads the stored settings JSON, stamped with server time, email and device id, to a settings
 * endpoint keyed by tracker id using HTTP PUT. It records delivery in the settings_sent
 * preference: sendSettings clears the flag before sending, and SettingsCallback sets it back to
 * true only on a successful response. A failed or still-pending upload therefore leaves the flag
 * false. The companion and the callback share the static AppPrefs reached through getPrefs.
 */
package com.calsatra.push.api;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.ApiResult;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import com.android.volley.Request;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the stored app settings snapshot to the backend.
 */
public final class SettingsApi {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public void sendSettings(final Function2<? super Boolean, ? super Boolean, Unit> completionHandler) throws JSONException {
            Intrinsics.checkNotNullParameter(completionHandler, "completionHandler");
            // Cleared before anything else, so the preference reads as not sent until success is
            // confirmed.
            getPrefs().putBoolean("settings_sent", false);

            ApiClient apiClient = new ApiClient();
            AppUtils.Helper helper = AppUtils.helper;
            String trackerId = helper.getTrackerId();
            String email = helper.getEmail();

            // stringPlus appends the tracker id directly to the endpoint path, and a null id is
            // appended as the text "null".
            String eventApi = Intrinsics.stringPlus(Endpoint.Settings.getPath(), trackerId);
            // Falls back to the default settings when app_settings is not stored. Stored text that
            // is not valid JSON throws JSONException to the caller, after settings_sent has
            // already been set false.
            JSONObject jSONObject = new JSONObject(getPrefs().getString("app_settings", AppUtils2.getDefaultSettings().toString()));
            // These three keys overwrite any same-named keys in the stored settings before the
            // body is sent.
            jSONObject.put("timestamp", helper.getServerTimeSeconds());
            jSONObject.put("email", email);
            jSONObject.put("device_id", helper.getDeviceId());

            apiClient.sendObjectRequest(eventApi, Request.Method.PUT, jSONObject, new SettingsCallback(completionHandler));
        }
    }

    private static final class SettingsCallback extends Lambda implements Function1 {
        private final Function2<Boolean, Boolean, Unit> completionHandler;

        SettingsCallback(Function2<? super Boolean, ? super Boolean, Unit> completionHandler) {
            super(1);
            this.completionHandler = (Function2<Boolean, Boolean, Unit>) completionHandler;
        }

        /**
         * Success yields (true, false). Any error yields false plus whether its response status
         * was 422; an error without a networkResponse gives (false, false).
         */
        public final void onSettingsSent(ApiResult networkResult) {
            Intrinsics.checkNotNullParameter(networkResult, "networkResult");

            VolleyError error = networkResult.getError();
            Integer statusCode = null;
            if (error != null) {
                NetworkResponse networkResponse = error.networkResponse;
                statusCode = networkResponse == null ? null : networkResponse.statusCode;
            }

            if (error == null) {
                // Set before the handler runs, so the handler already sees settings_sent as true.
                getPrefs().putBoolean("settings_sent", true);
                completionHandler.invoke(true, false);
                return;
            }

            completionHandler.invoke(false, statusCode != null && statusCode == 422);
        }

        @Override
        public /* bridge */ /* synthetic */ Object invoke(Object p1) {
            // Casts the raw argument to ApiResult, so another type throws ClassCastException. It
            // returns Unit.
            onSettingsSent((ApiResult) p1);
            return Unit.INSTANCE;
        }
    }

    /**
     * Static accessor used by both the companion and SettingsCallback, so they read and write the
     * same preferences.
     */
    public static final AppPrefs getPrefs() {
        return prefs;
    }

    private static final AppPrefs prefs;

    static {
        // Resolved once at class initialisation; a null instance throws there.
        com.calsatra.push.AppPrefs instance = AppPrefs.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "getInstance()");
        prefs = instance;
    }
}
