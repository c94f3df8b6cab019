package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * API implementation to sync poll geofence events
 */
public final class PollGeofenceApi {
    /**
     * Calls go through this shared Companion instance rather than through instances of the outer
     * class.
     */
    public static final Companion Companion = new Companion(null);
    private static final AppPrefs preferences = AppPrefs.getInstance();

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Sends a payload to notify backend of a poll geofence event
         *
         * @param pollId  Poll ID
         * @param isInside  User in geofence
         * @param completionHandler  Called with the success flag and whether the server answered 422
         */
        public void sendPollGeofence(String pollId, boolean isInside, Function2<? super Boolean, ? super Boolean, Unit> completionHandler) {
            try {
                final ApiClient api = new ApiClient();
                JSONObject detailsDictionary = new JSONObject();
                JSONObject payload = new JSONObject();
                AppUtils.Helper helper = AppUtils.helper;
                String email = helper.getEmail();
                String imei = helper.getTrackerId();
                // The tracker ID is appended straight onto the endpoint path with no separator,
                // unlike the "/" used by the authentication URL.
                String url = Intrinsics.stringPlus(Endpoint.AcknowledgeGeofence.getPath(), imei);

                // The email key is sent only when the stored email is non-empty.
                if (email.length() > 0) {
                    payload.put("email", email);
                }
                detailsDictionary.put("poll_id", pollId);
                detailsDictionary.put("is_inside", isInside);
                payload.put("type", "poll_geofence");
                // The poll ID and inside flag travel nested under "properties", beside the
                // "poll_geofence" event type.
                payload.put("properties", detailsDictionary);
                payload.put("device_id", helper.getDeviceId());
                api.sendObjectRequest(url, Request.Method.POST, payload, new PollGeofenceCallback(completionHandler));
            } catch (Throwable thrown) {
                // Any failure while building the payload, including JSONException, reaches the
                // caller unchanged, and then no request is sent.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows checked exceptions such as JSONException without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
