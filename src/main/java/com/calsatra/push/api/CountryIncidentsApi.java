package com.calsatra.push.api;

import android.net.Uri;

import com.android.volley.Request;

import com.calsatra.push.sync.ApiClient;
import com.calsatra.push.sync.Endpoint;
import com.calsatra.push.utils.AppUtils;

import org.json.JSONArray;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * API implementation to fetch country incidents
 */
public final class CountryIncidentsApi {
    public static final Companion Companion = new Companion(null);

    // Kotlin callers reach the companion's method as CountryIncidentsApi.fetchCountryIncidents(...)
    public static void fetchCountryIncidents(String slug, Function2<? super Boolean, ? super JSONArray, Unit> completionHandler) {
        Companion.fetchCountryIncidents(slug, completionHandler);
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Fetches incidents matching a country query
         *
         * @param slug  Slug
         * @param completionHandler  Called with the success flag and the incidents array
         */
        public void fetchCountryIncidents(String slug, Function2<? super Boolean, ? super JSONArray, Unit> completionHandler) {
            final ApiClient api = new ApiClient();
            String imei = AppUtils.helper.getTrackerId();
            // The country query goes in q rather than geography.slug. Both parameters follow the
            // endpoint path directly; the query is encoded, as country names hold spaces.
            String url = Endpoint.IncidentFetchCountry.getPath() + "tracker_id=" + imei + "&q=" + Uri.encode(slug);

            // The array request variant delivers a JSONArray to the callback.
            api.sendArrayRequest(url, Request.Method.GET, new CountryIncidentsCallback(completionHandler));
        }
    }
}
