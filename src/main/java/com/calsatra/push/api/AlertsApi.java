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
 * API implementation to fetch incident alerts
 */
public final class AlertsApi {
    public static final Companion Companion = new Companion(null);

    // Kotlin callers reach the companion's method as AlertsApi.fetchIncidentAlerts(...)
    public static void fetchIncidentAlerts(String slug, Function2<? super Boolean, ? super JSONArray, Unit> completionHandler) {
        Companion.fetchIncidentAlerts(slug, completionHandler);
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Fetches incident alerts for a geography
         *
         * @param slug  Slug
         * @param completionHandler  Called with the success flag and the alerts array
         */
        public void fetchIncidentAlerts(String slug, Function2<? super Boolean, ? super JSONArray, Unit> completionHandler) {
            final ApiClient api = new ApiClient();
            String imei = AppUtils.helper.getTrackerId();
            // Query parameters are appended straight after the endpoint path with no "?" added
            // here. The slug is inserted as given.
            String url = Endpoint.IncidentFetchAlerts.getPath() + "tracker_id=" + imei + "&geography.slug=" + slug;

            // The array request variant delivers a JSONArray to the callback.
            api.sendArrayRequest(url, Request.Method.GET, new AlertsCallback(completionHandler));
        }
    }
}
