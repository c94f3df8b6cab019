/*
 * Builds a device authentication payload and PUTs it to the Authenticate endpoint, with the
 * tracker id as the last path segment. The payload holds the helper's email, device id and OS
 * version plus the app version. AuthenticationCallback turns the reply into the handler's three
 * arguments. Checked JSON errors are rethrown unchecked, so the method needs no throws clause and
 * Kotlin callers see none.
 */
package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * API implementation to authenticate a device
 */
public final class AuthenticationApi {
    public static final Companion Companion = new Companion(null);
    private static final AppPrefs preferences = AppPrefs.getInstance();

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Sends a payload to authenticate a device
         *
         * @param completionHandler  Called with the response's data object, the success flag and whether the server answered 428 or 422
         */
        public void authenticateDevice(Function3<? super JSONObject, ? super Boolean, ? super Boolean, Unit> completionHandler) {
            try {
                final ApiClient api = new ApiClient();
                AppUtils.Helper helper = AppUtils.helper;
                String imei = helper.getTrackerId();
                JSONObject payload = new JSONObject();
                String email = helper.getEmail();
                String url = Endpoint.Authenticate.getPath() + "/" + imei;

                // The email key is left out entirely when the stored email is empty, rather than
                // sent as an empty string.
                if (email.length() > 0) {
                    payload.put("email", email);
                }
                payload.put("app_version", AppUtils2.getAppVersionName());
                payload.put("device_id", helper.getDeviceId());
                payload.put("os_version", helper.getAndroidVersion());

                api.sendObjectRequest(url, Request.Method.PUT, payload, new AuthenticationCallback(completionHandler));
            } catch (Throwable thrown) {
                // Any failure while building or sending, including JSONException from put, reaches
                // the caller as thrown, so in that case this method never calls the completion
                // handler.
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
