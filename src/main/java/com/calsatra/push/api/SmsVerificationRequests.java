/*
 * Starts SMS verification with a POST to the verification endpoint suffixed by the tracker id. The
 * body carries the mobile number, country code, carrier name, device id and, when set, the email.
 * SmsVerificationCallback passes the reply to the caller's (success, json, flag) handler.
 */
package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmsVerificationRequests {
    public static final Companion Companion = new Companion(null);
    /**
     * Assigned once, in the static initializer, from the AppPrefs singleton.
     */
    private static final AppPrefs preferences;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
        }

        public final void submitSmsVerification(String mobileNumber, String countryCode, String carrierName, Function3<? super Boolean, ? super JSONObject, ? super Boolean, Unit> completionHandler) {
            try {
                ApiClient apiClient = new ApiClient();
                String trackerId = AppUtils.helper.getTrackerId();
                String path = Endpoint.SmsVerification.getPath() + trackerId;
                JSONObject params = new JSONObject();
                String email = AppUtils.helper.getEmail();
                // An empty email leaves the key out of the body instead of sending an empty
                // string.
                if (email.length() > 0) {
                    params.put("email", email);
                }
                // The three phone fields are sent exactly as given; this method does no formatting
                // or checking on them.
                params.put("mobile_number", mobileNumber);
                params.put("country_code", countryCode);
                params.put("carrier_name", carrierName);
                params.put("device_id", AppUtils.helper.getDeviceId());
                apiClient.sendObjectRequest(path, Request.Method.POST, params, new SmsVerificationCallback(completionHandler));
            } catch (JSONException e) {
                // A failure while filling params stops the call before any request is queued, and
                // the handler is never called.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        AppPrefs instance = AppPrefs.getInstance();
        preferences = instance;
    }
}
