/*
 * Counts recognized-activity points in the DataStore over the 24 hours before each flush and
 * splits them into points inside trips and points outside. initialize and handleIntent do nothing,
 * so all work happens in flushMetrics, which returns both counts as JSON under the single metric
 * name it reports.
 */
package com.gallevo.sdk.detection;

import android.content.Intent;

import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.Logger;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUsageMetricGenerator extends MetricGenerator {

    private static final List<String> SUPPORTED_METRICS = Collections.singletonList(
            "recognized_activity_usage");

    private DataStore datastore;

    public ActivityUsageMetricGenerator(DataStore datastore) {
        this.datastore = datastore;
    }

    public void initialize() {
        //no-op
    }

    @Override
    public void handleIntent(Intent incomingIntent) {
        // no-op
    }

    @Override
    public JSONObject flushMetrics() {
        final long endTime = Clock.now();
        // 86400000 ms is 24 hours, so the window is the last day ending at the flush.
        final long startTime = endTime - 86400000L;

        int numTotalActivityPoints = this.datastore.getDataPoints(RecognizedActivity.class,
                startTime, endTime, -1).size();

        List<Trip> tripList = this.datastore.getDataPoints(
                Trip.class, startTime, endTime, -1);
        int numPointsInTrips = 0;
        for (Trip trip : tripList) {
            List<RecognizedActivity> recognizedActivityList = datastore.getDataPoints(RecognizedActivity.class,
                        trip.timestamp, trip.timestampEnd, -1);
            numPointsInTrips += recognizedActivityList.size();
        }

        try {
            JSONObject data = new JSONObject();
            data.put("InTripNumPoints", numPointsInTrips);
            // The out-of-trip count is total minus in-trip, e.g. 10 and 7 give 3. Each trip is
            // queried over its own full range rather than the window, so the in-trip count is not
            // bounded by the total and this difference can be negative.
            data.put("OutOfTripNumPoints", numTotalActivityPoints-numPointsInTrips);
            return data;
        } catch (JSONException e) {
            Logger.d("ActivityUsageMetricGenerator", "finalizeMetric",
                    "Error creating Recognized Activity Usage Metric in finalize: %s",
                    e.getMessage());
            // On a JSON error the problem is logged and null is returned instead of partial data.
            return null;
        }
    }

    @Override
    public List<String> getSupportedActions() {
        return SUPPORTED_METRICS;
    }

    @Override
    public ResourceUsageType getMetricType() {
        return ResourceUsageType.RecognizedActivityUsage;
    }

}
