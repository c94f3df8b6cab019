/*
 * Builds a JSON body from the given push id and values read from AppUtils.helper, POSTs it to the
 * push-id endpoint through a new ApiClient, and reports the outcome to a two-flag handler. The
 * companion's updatePushId assembles the body and hands ApiClient a PushIdCallback that wraps the
 * caller's handler. When that callback receives an ApiResult, it reduces it to (succeeded, status
 * was 422) and forwards both flags. A static AppPrefs instance is resolved once, when the class
 * initialises.
 */
package com.calsatra.push.api;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.ApiResult;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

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
 * Sends the device's push id to the backend.
 */
public final class PushIdApi {
    /**
     * Single companion instance that callers use to reach updatePushId; passing a null marker
     * selects the public constructor below.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public void updatePushId(String pushId, final Function2<? super Boolean, ? super Boolean, Unit> completionHandler) {
            try {
                Intrinsics.checkNotNullParameter(pushId, "pushId");
                Intrinsics.checkNotNullParameter(completionHandler, "completionHandler");
                ApiClient apiClient = new ApiClient();

                AppUtils.Helper helper = AppUtils.helper;
                String trackerId = helper.getTrackerId();
                String url = Endpoint.UpdatePushId.getPath();
                String packageName = helper.getAppPackageName();

                JSONObject jSONObject = new JSONObject();
                String email = helper.getEmail();
                // push_id, bundle_id and email are added only when non-empty. For example, pushId
                // "" produces a body with no push_id key rather than an empty value.
                if (pushId.length() > 0) {
                    jSONObject.put("push_id", pushId);
                }
                if (packageName.length() > 0) {
                    jSONObject.put("bundle_id", packageName);
                }
                if (email.length() > 0) {
                    jSONObject.put("email", email);
                }
                // tracker_id and device_id are always put. With org.json, a null value removes the
                // key instead of storing null.
                jSONObject.put("tracker_id", trackerId);
                jSONObject.put("device_id", helper.getDeviceId());

                // The handler is not called here. It is reached only through PushIdCallback, once
                // ApiClient delivers a result.
                apiClient.sendObjectRequest(url, Request.Method.POST, jSONObject, new PushIdCallback(completionHandler));
            } catch (JSONException e) {
                // A JSONException from put escapes unchanged as an unchecked throw, even though
                // the method declares no throws clause.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static final class PushIdCallback extends Lambda implements Function1 {
        private final Function2<Boolean, Boolean, Unit> completionHandler;

        PushIdCallback(Function2<? super Boolean, ? super Boolean, Unit> completionHandler) {
            super(1);
            // The unchecked cast narrows the wildcard type so the handler can be invoked with
            // plain Booleans.
            this.completionHandler = (Function2<Boolean, Boolean, Unit>) completionHandler;
        }

        /**
         * Success yields (true, false). An error yields (false, true) only when its response
         * carried HTTP status 422, and (false, false) otherwise, including errors without any
         * networkResponse.
         */
        public final void onPushIdResult(ApiResult networkResult) {
            Intrinsics.checkNotNullParameter(networkResult, "networkResult");

            VolleyError error = networkResult.getError();
            Integer statusCode = null;
            if (error != null) {
                NetworkResponse networkResponse = error.networkResponse;
                statusCode = networkResponse == null ? null : networkResponse.statusCode;
            }

            if (error == null) {
                completionHandler.invoke(true, false);
                return;
            }

            completionHandler.invoke(false, statusCode != null && statusCode == 422);
        }

        @Override
        public /* bridge */ /* synthetic */ Object invoke(Object p1) {
            // Casts the raw argument, so anything other than an ApiResult throws
            // ClassCastException. It returns Unit after delivery.
            onPushIdResult((ApiResult) p1);
            return Unit.INSTANCE;
        }
    }

    private static final AppPrefs prefs;

    static {
        // checkNotNullExpressionValue throws during class initialisation if getInstance returns
        // null.
        com.calsatra.push.AppPrefs instance = AppPrefs.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "getInstance()");
        prefs = instance;
    }
}
