/*
 * Fetches the vehicle list for the current tracker with an HTTP GET. The query string carries
 * tracker id, device id and, when non-empty, the URI-encoded email. VehiclesCallback turns the
 * resulting ApiResult into a call on the caller's three-argument handler: success flag, JSON
 * array, and a flag that is true only when the failure response had status 422. A static AppPrefs
 * instance is resolved at class initialisation.
 */
package com.calsatra.push.api;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.ApiResult;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;

/**
 * Fetches the vehicle list for the current tracker.
 */
public final class VehiclesApi {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public void fetchVehicles(final Function3<? super Boolean, ? super JSONArray, ? super Boolean, Unit> completionHandler) {
            Intrinsics.checkNotNullParameter(completionHandler, "completionHandler");
            ApiClient apiClient = new ApiClient();
            AppUtils.Helper helper = AppUtils.helper;
            String trackerId = helper.getTrackerId();
            String deviceId = helper.getDeviceId();

            // Parameters are appended directly after the endpoint path. For example, tracker T and
            // device D give "...tracker_id=T&device_id=D". A null id is appended as "null".
            String path = Endpoint.Vehicles.getPath() + "tracker_id=" + ((Object) trackerId) + "&device_id=" + ((Object) deviceId);
            String shareEmail = helper.getEmail();
            if (shareEmail.length() > 0) {
                // Only the email is encoded, so characters such as "+" or "&" in it cannot break
                // the query.
                path = path + "&email=" + Uri.encode(shareEmail);
            }
            apiClient.sendArrayRequest(path, Request.Method.GET, new VehiclesCallback(completionHandler));
        }
    }

    private static final class VehiclesCallback extends Lambda implements Function1 {
        private final Function3<Boolean, JSONArray, Boolean, Unit> completionHandler;

        VehiclesCallback(Function3<? super Boolean, ? super JSONArray, ? super Boolean, Unit> function3) {
            super(1);
            this.completionHandler = (Function3<Boolean, JSONArray, Boolean, Unit>) function3;
        }

        /**
         * The array from getJsonArray is passed on both branches. Success yields (true, array,
         * false); an error yields (false, array, response status was 422), where an error without
         * a networkResponse gives false.
         */
        public final void onVehiclesResult(ApiResult networkResult) {
            Intrinsics.checkNotNullParameter(networkResult, "networkResult");
            VolleyError error = networkResult.getError();
            JSONArray jsonArray = networkResult.getJsonArray();
            Integer statusCode = null;
            if (error != null) {
                NetworkResponse networkResponse = error.networkResponse;
                statusCode = networkResponse == null ? null : networkResponse.statusCode;
            }

            if (error == null) {
                completionHandler.invoke(true, jsonArray, false);
                return;
            }

            completionHandler.invoke(false, jsonArray, statusCode != null && statusCode == 422);
        }

        @Override
        public /* bridge */ /* synthetic */ Object invoke(Object p1) {
            // Casts the raw argument to ApiResult, so another type throws ClassCastException. It
            // returns Unit.
            onVehiclesResult((ApiResult) p1);
            return Unit.INSTANCE;
        }
    }

    private static final AppPrefs prefs;

    static {
        // Fails class initialisation if getInstance returns null.
        com.calsatra.push.AppPrefs instance = AppPrefs.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "getInstance()");
        prefs = instance;
    }
}
