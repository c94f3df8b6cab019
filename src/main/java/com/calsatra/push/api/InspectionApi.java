/*
 * Builds a GET query for one inspection and sends it through ApiClient as an object request, with
 * InspectionCallback reducing the reply to success, response object and a 422 flag. The query
 * holds the helper's tracker id, device id and optional email plus the caller's hash, optional tag
 * and optional failed-only flag. The payload stays an empty JSONObject, because every input
 * travels in the query string.
 */
package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import android.net.Uri;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * API implementation to fetch inspection details
 */
public final class InspectionApi {
    public static final Companion Companion = new Companion(null);
    private static final AppPrefs preferences = AppPrefs.getInstance();

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Fetches inspection details
         *
         * @param inspectionHash Inspection Hash
         * @param tag  Inspection Tag
         * @param failedOnly  Failed Only
         * @param completionHandler  Called with the success flag, the response object and whether the server answered 422
         */
        public void fetchInspection(String inspectionHash, String tag, Boolean failedOnly, Function3<? super Boolean, ? super JSONObject, ? super Boolean, Unit> completionHandler) {
            final ApiClient api = new ApiClient();
            AppUtils.Helper helper = AppUtils.helper;
            String deviceId = helper.getDeviceId();
            String imei = helper.getTrackerId();
            // Parameters are appended straight after the endpoint path, with no separator added
            // here.
            String baseUrl = Endpoint.RetrieveInspection.getPath() + "tracker_id=" + imei + "&device_id=" + deviceId;
            String email = helper.getEmail();
            JSONObject payload = new JSONObject();

            // Only the email and the tag are URL-encoded; the tracker id, device id and inspection
            // hash are appended as they are.
            if (email.length() > 0) {
                baseUrl += "&email=" + Uri.encode(email);
            }
            baseUrl += "&inspection=" + inspectionHash;
            if (tag != null) {
                baseUrl += "&tag=" + Uri.encode(tag);
            }
            // A null flag leaves the parameter out; otherwise Boolean's string form gives
            // failedOnly=true or failedOnly=false.
            if (failedOnly != null) {
                baseUrl += "&failedOnly=" + failedOnly;
            }
            final String url = baseUrl;

            api.sendObjectRequest(url, Request.Method.GET, payload, new InspectionCallback(completionHandler));
        }
    }
}
