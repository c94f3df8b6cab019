/*
 * Builds a JSON request describing one recorded trip and posts it to a classification endpoint,
 * returning the decoded reply. buildLocationPoint is called twice over the same time window:
 * ascending order gives the first GPS fix and descending order gives the last. fetchDvpPrediction
 * combines those two points with the trip's stored feature JSON, driver identifiers, build data
 * and the device time zone. It turns the HTTP status into a marker object, the parsed body, or
 * null.
 */
package com.gallevo.sdk.detection;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.utilities.HttpFunctions;
import com.gallevo.sdk.utilities.HttpResponse;
import com.gallevo.sdk.utilities.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DvpPredictionFetcher {

    /**
     * Reads GPS points inside [trip.timestamp, trip.timestampEnd] in the given order and keeps
     * only the first element returned. With ASC this is the earliest fix and with DESC the latest.
     * If no point exists, the result is an empty object, which the caller checks through length()
     * == 0.
     */
    private JSONObject buildLocationPoint(DataStore dataStore, Trip trip, DataStore.SortOrder sortOrder) throws JSONException {
        JSONObject locationPoint = new JSONObject();
        final ArrayList<GPS> gpsPointList =
            dataStore.getDataPoints(
                GPS.class,
                trip.timestamp,
                trip.timestampEnd,
                1,
                sortOrder);
        if (!gpsPointList.isEmpty()) {
            locationPoint.put("latitude", gpsPointList.get(0).latitude);
            locationPoint.put("longitude", gpsPointList.get(0).longitude);
        }
        return locationPoint;
    }

    /**
     * Expects at least one TripAdditionalInfo in the trip window, because get(0) runs without a
     * size check and an empty list throws an index exception, which this method does not catch. A
     * missing start or end fix, a malformed tripFeaturesForDvp string, or an unparseable reply
     * body each end in IllegalArgumentException. A non-200 status other than 99 yields null.
     */
    public JSONObject fetchDvpPrediction(Context context, DataStore dataStore, Trip trip) {
        final GallevoPreferences prefs = GallevoPreferences.getInstance(context);
        final ArrayList<TripAdditionalInfo> tripInfoList = dataStore.getDataPoints(TripAdditionalInfo.class, trip.timestamp, trip.timestampEnd, 1);
        try {
            // Parsing happens inside the try, so malformed stored features are reported as the
            // generic payload error below.
            final JSONObject features = new JSONObject(tripInfoList.get(0).tripFeaturesForDvp);
            JSONObject jsonObject;

            JSONObject startLocation = buildLocationPoint(dataStore, trip, DataStore.SortOrder.ASC);
            JSONObject endLocation = buildLocationPoint(dataStore, trip, DataStore.SortOrder.DESC);

            if (startLocation.length() == 0 || endLocation.length() == 0) {
                throw new IllegalArgumentException("Empty location points were found");
            }

            jsonObject = new JSONObject();
            jsonObject.put("dvp_version", cdetectorlibJNI.getDvpDetectorV3Id());
            jsonObject.put("driver_id", prefs.getDriverId());
            // driver_id comes from the preferences directly, while user_id comes from the
            // configuration held in those preferences.
            jsonObject.put("user_id", prefs.getGallevoConfiguration().getDriverId());
            jsonObject.put("device_type", trip.deviceType);
            jsonObject.put("timestamp", trip.timestamp);
            jsonObject.put("timestamp_end", trip.timestampEnd);
            jsonObject.put("dvp_features", features);
            jsonObject.put("sdk_build_number", trip.buildNumber);
            jsonObject.put("start_location", startLocation);
            jsonObject.put("end_location", endLocation);
            jsonObject.put("trip_start_reason", trip.tripStartReason.value);
            jsonObject.put("timezone", TimeZone.getDefault().getID());

            HttpResponse dvpResponse = HttpFunctions.postObject(
                "dvpFeatureGeneration",
                context,
                "/sdk/v1/dvp_classify",
                jsonObject,
                prefs.getGallevoConfiguration().getSdkKey());

            // Status 99 is mapped to an object with the single flag networkCallDisabledInManifest,
            // so callers can tell it apart from both a real reply and the null failure result.
            if (dvpResponse.statusCode == 99) {
                JSONObject resp = new JSONObject();
                resp.put("networkCallDisabledInManifest", true);
                return resp;
            } else if (dvpResponse.statusCode == 200) {
                final String dvpResponseString = new String(
                    dvpResponse.body,
                    Charset.forName("UTF-8"));

                return new JSONObject(dvpResponseString);
            } else {
                Logger.log("DvpPredictionFetcher", "getDvpPredictionResponse",
                    "HTTP Response: " + dvpResponse.statusCode);
                return null;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Error parsing or adding values to payload");
        }
    }

}
