/*
 * Uploads an inspection as a JSON POST to the upload endpoint. It adds the device id to the
 * caller's params and passes the hash to UploadInspectionCallback, which hands it back with the
 * outcome.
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

public final class UploadInspectionRequests {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
        }

        public final void uploadInspection(JSONObject params, String inspectionHash, Function3<? super Boolean, ? super String, ? super Boolean, Unit> completionHandler) {
            try {
                ApiClient apiClient = new ApiClient();
                String apiPath = Endpoint.UploadInspection.getPath();
                // This writes into the caller's own JSONObject, replacing any device_id already
                // there, so the caller sees the added key afterwards.
                params.put("device_id", AppUtils.helper.getDeviceId());
                apiClient.sendObjectRequest(apiPath, Request.Method.POST, params, new UploadInspectionCallback(completionHandler, inspectionHash));
            } catch (JSONException e) {
                // A JSONException here ends the call before anything is queued, so the handler is
                // not called.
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
