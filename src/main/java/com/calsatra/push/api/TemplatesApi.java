/*
 * Requests the template list for one vehicle and its group with an HTTP GET. The query string
 * carries tracker id, vehicle hash, group hash, device id and, when set, the encoded email.
 * TemplatesCallback turns the resulting ApiResult into a three-argument call on the caller's
 * handler: a success flag, the JSON array from the result, and a flag that is true only for an
 * HTTP 422 failure. A static AppPrefs instance is resolved when the class initialises.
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
 * Fetches the templates for a vehicle and its vehicle group.
 */
public final class TemplatesApi {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public void fetchVehicleTemplates(String vehicleHash, String vehicleGroupHash, final Function3<? super Boolean, ? super JSONArray, ? super Boolean, Unit> completionHandler) {
            Intrinsics.checkNotNullParameter(vehicleHash, "vehicleHash");
            Intrinsics.checkNotNullParameter(vehicleGroupHash, "vehicleGroupHash");
            Intrinsics.checkNotNullParameter(completionHandler, "completionHandler");
            ApiClient apiClient = new ApiClient();
            AppUtils.Helper helper = AppUtils.helper;
            String trackerId = helper.getTrackerId();
            String deviceId = helper.getDeviceId();

            // Parameters follow the endpoint path with no separator added here. For example,
            // tracker T, vehicle "a1", group "g2" and device D give
            // "...tracker_id=T&vehicle=a1&vehicle_group=g2&device_id=D". Only the email below is
            // URI-encoded.
            String path = Endpoint.Templates.getPath() + "tracker_id=" + ((Object) trackerId) + "&vehicle=" + vehicleHash + "&vehicle_group=" + vehicleGroupHash + "&device_id=" + ((Object) deviceId);
            String shareEmail = helper.getEmail();
            if (shareEmail.length() > 0) {
                path = path + "&email=" + Uri.encode(shareEmail);
            }
            apiClient.sendArrayRequest(path, Request.Method.GET, new TemplatesCallback(completionHandler));
        }
    }

    private static final class TemplatesCallback extends Lambda implements Function1 {
        private final Function3<Boolean, JSONArray, Boolean, Unit> completionHandler;

        TemplatesCallback(Function3<? super Boolean, ? super JSONArray, ? super Boolean, Unit> function3) {
            super(1);
            this.completionHandler = (Function3<Boolean, JSONArray, Boolean, Unit>) function3;
        }

        /**
         * The array from getJsonArray is forwarded on both branches, so a failed call still passes
         * whatever the result holds. Success yields (true, array, false); an error yields (false,
         * array, status was 422).
         */
        public final void onTemplatesResult(ApiResult networkResult) {
            Intrinsics.checkNotNullParameter(networkResult, "networkResult");

            VolleyError error = networkResult.getError();
            JSONArray jsonArray = networkResult.getJsonArray();

            Integer statusCode = null;
            if (error != null) {
                // An error without a networkResponse leaves statusCode null, which makes the last
                // flag false.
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
            // Casts the raw argument, so a non-ApiResult throws ClassCastException. It returns
            // Unit.
            onTemplatesResult((ApiResult) p1);
            return Unit.INSTANCE;
        }
    }

    private static final AppPrefs prefs;

    static {
        // Resolved once at class initialisation; checkNotNullExpressionValue throws if getInstance
        // returns null.
        com.calsatra.push.AppPrefs instance = AppPrefs.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "getInstance()");
        prefs = instance;
    }
}
