/*
 * Uploads an inspection's files as a multipart request through one shared Volley queue and reports
 * the outcome to a two-Boolean completion handler. The queue is built once, when the class loads,
 * from the application context and the socket factory in NetworkConstants, so every upload shares
 * its worker threads and TLS setup. uploadInspection wires the request's success and error
 * listeners to notifySuccess and notifyFailure, sets a long timeout with no retries, then enqueues
 * the request; the handler runs when Volley delivers the response.
 */
package com.calsatra.push.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.calsatra.push.Smart24;
import com.calsatra.push.sync.NetworkConstants;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class InspectionRequests {
    /**
     * Built during class initialization, so Smart24.getAppContext() must already return a context
     * when this class is first used; the null first argument means HurlStack rewrites no URLs.
     */
    private static final RequestQueue requestQueue = Volley.newRequestQueue(Smart24.getAppContext(), new HurlStack(null, NetworkConstants.Companion.sslSocketFactory()));
    public static final Companion Companion = new Companion(null);

    public static final RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
        }

        /**
         * The response body is ignored; the handler always gets (true, false).
         */
        private static final void notifySuccess(Function2<? super Boolean, ? super Boolean, Unit> completionHandler, String response) {
            completionHandler.invoke(Boolean.TRUE, Boolean.FALSE);
        }

        private static final void notifyFailure(Function2<? super Boolean, ? super Boolean, Unit> completionHandler, VolleyError error) {
            boolean duplicate;
            // The second flag is true only for an HTTP 422; a failure with no network response,
            // such as a timeout or no connection, gives (false, false).
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                duplicate = networkResponse.statusCode == 422;
            } else {
                duplicate = false;
            }
            completionHandler.invoke(Boolean.FALSE, Boolean.valueOf(duplicate));
        }

        public final void uploadInspection(String inspectionHash, ArrayList<File> file, Function2<? super Boolean, ? super Boolean, Unit> completionHandler) {
            Response.Listener<String> successListener = response -> notifySuccess(completionHandler, response);
            Request<?> request = new InspectionUploadRequest(inspectionHash, file, successListener, error -> notifyFailure(completionHandler, error));
            // Each attempt gets 300000 ms (five minutes), with zero retries and no backoff, so a
            // slow upload is not sent twice; a timeout reaches notifyFailure with no network
            // response.
            request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 0.0f));
            InspectionRequests.getRequestQueue().add(request);
        }
    }
}
