/*
 * Asks the server to resend a token with a POST to the token-resend endpoint, carrying the given
 * email and the device id. The same ApiClient is handed to TokenResendCallback so it can look up
 * message strings in its context.
 */
package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenResendRequests {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
        }

        public final void requestTokenResend(String email, Function3<? super Boolean, ? super String, ? super Integer, Unit> completionHandler) {
            try {
                ApiClient apiClient = new ApiClient();
                JSONObject params = new JSONObject();
                String apiPath = Endpoint.TokenResend.getPath();
                // The email is sent as given, even when empty, rather than only when non-empty.
                params.put("email", email);
                params.put("device_id", AppUtils.helper.getDeviceId());
                apiClient.sendObjectRequest(apiPath, Request.Method.POST, params, new TokenResendCallback(apiClient, completionHandler));
            } catch (JSONException e) {
                // A JSONException while building params ends the call before anything is queued,
                // so the handler is not called.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
