package com.calsatra.push.api;

import com.android.volley.Request;

import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import org.json.JSONArray;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * API implementation to fetch threat reports
 */
public final class ThreatReportsApi {
    public static final Companion Companion = new Companion(null);

    // Kotlin callers reach the companion's method as ThreatReportsApi.fetchThreatReports(...)
    public static void fetchThreatReports(String slug, Function2<? super Boolean, ? super JSONArray, Unit> completionHandler) {
        Companion.fetchThreatReports(slug, completionHandler);
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Fetches threat reports for a geography
         *
         * @param slug  Slug
         * @param completionHandler  Called with the success flag and the threat reports array
         */
        public void fetchThreatReports(String slug, Function2<? super Boolean, ? super JSONArray, Unit> completionHandler) {
            final ApiClient api = new ApiClient();
            String imei = AppUtils.helper.getTrackerId();
            // Parameters follow the endpoint path directly with no "?" added here. The slug is
            // inserted as given.
            String url = Endpoint.IncidentFetchThreatReports.getPath() + "tracker_id=" + imei + "&geography.slug=" + slug;

            // The array request variant delivers a JSONArray to the callback.
            api.sendArrayRequest(url, Request.Method.GET, new ThreatReportsCallback(completionHandler));
        }
    }
}
