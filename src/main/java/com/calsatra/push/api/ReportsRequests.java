/*
 * Uploads a batch of reports with a POST to the reports endpoint suffixed by the tracker id. The
 * body carries the current network type, the reports' payload array, the device id and, when set,
 * the email. ReportsCallback turns the reply into the caller's four-argument handler.
 */
package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.AppPrefs;
import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;
import com.calsatra.push.utils.AppUtils2;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportsRequests {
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

        public final void uploadReports(JSONObject reports, Function4<? super Boolean, ? super Boolean, ? super int[], ? super Integer, Unit> completionHandler) throws JSONException {
            ApiClient apiClient = new ApiClient();
            String trackerId = AppUtils.helper.getTrackerId();
            String path = Endpoint.Reports.getPath() + trackerId;
            JSONObject params = new JSONObject();
            String email = AppUtils.helper.getEmail();
            params.put("mode", AppUtils2.getNetworkType(apiClient.getContext()));
            // The caller's object must hold a "payload" array; otherwise getJSONArray throws
            // JSONException, which this method declares, before any request is sent.
            params.put("reports", reports.getJSONArray("payload"));
            params.put("device_id", AppUtils.helper.getDeviceId());
            if (email.length() > 0) {
                params.put("email", email);
            }
            apiClient.sendObjectRequest(path, Request.Method.POST, params, new ReportsCallback(completionHandler));
        }
    }

    static {
        AppPrefs instance = AppPrefs.getInstance();
        preferences = instance;
    }
}
