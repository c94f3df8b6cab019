/*
 * Fetches this device's messages with a GET and lets MessagesCallback reduce the reply to success,
 * response object and a 422 flag. The path carries the tracker id, then the email when one is
 * stored, then the device id. An empty JSONObject fills the body parameter, because everything the
 * request needs is in the path.
 */
package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * API implementation for fetching messages
 */
public final class MessagesApi {
    public static final Companion Companion = new Companion(null);
    private static final AppPrefs preferences = AppPrefs.getInstance();

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Fetches messages for this device
         *
         * @param completionHandler  Called with the success flag, the response object and whether the server answered 422
         */
        public void fetchMessages(Function3<? super Boolean, ? super JSONObject, ? super Boolean, Unit> completionHandler) {
            final ApiClient api = new ApiClient();
            AppUtils.Helper helper = AppUtils.helper;
            String imei = helper.getTrackerId();
            String deviceId = helper.getDeviceId();
            JSONObject payload = new JSONObject();
            String email = helper.getEmail();
            String url;

            // An empty email selects the shorter path, endpoint + imei + "/" + deviceId. Otherwise
            // the email sits between them as its own path segment and is inserted without
            // encoding.
            if (Intrinsics.areEqual(email, "")) {
                url = Endpoint.FetchMessages.getPath() + imei + "/" + deviceId;
            } else {
                url = Endpoint.FetchMessages.getPath() + imei + "/" + email + "/" + deviceId;
            }
            api.sendObjectRequest(url, Request.Method.GET, payload, new MessagesCallback(completionHandler));
        }
    }
}
