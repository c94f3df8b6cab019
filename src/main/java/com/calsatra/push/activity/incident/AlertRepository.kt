/*
 * Wraps three API calls so that each handler gets a plain Boolean and a payload that is present
 * only on success. A null or false success flag, a null array, or an empty array for the two
 * single-object lookups all collapse to handler(false, null).
 */
package com.calsatra.push.activity.incident

import com.calsatra.push.api.AlertsApi
import com.calsatra.push.api.CountryIncidentsApi
import com.calsatra.push.api.ThreatReportsApi
import org.json.JSONArray
import org.json.JSONObject

class AlertRepository {
    fun fetchAlerts(slug: String, handler: (Boolean, JSONArray?) -> Unit) {
        AlertsApi.fetchIncidentAlerts(slug) { success, array ->
            if (success != null && success && array != null) {
                handler(success, array)
            } else {
                handler(false, null)
            }
        }
    }

    fun fetchCountryAlert(countryName: String, handler: (Boolean, JSONObject?) -> Unit) {
        CountryIncidentsApi.fetchCountryIncidents(countryName) { success, array ->
            if (success != null && success && array != null && array.length() > 0) {
                // Only the first element of the response is passed on, and any further entries are
                // dropped.
                handler(success, array[0] as JSONObject)
            } else {
                handler(false, null)
            }
        }
    }

    fun fetchSlugDetail(slug: String, handler: (Boolean, JSONObject?) -> Unit) {
        ThreatReportsApi.fetchThreatReports(slug) { success, array ->
            if (success != null && success && array != null && array.length() > 0) {
                handler(success, array[0] as JSONObject)
            } else {
                handler(false, null)
            }
        }
    }
}
