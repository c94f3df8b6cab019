/*
 * Counts calls to public API methods in a JSON file keyed by method name, each entry holding a
 * running total. sendPublicApiEvent posts a local broadcast carrying the method name; handleIntent
 * reads the file, raises that method's count and writes the whole file back. flushMetrics hands
 * out the stored counts and deletes the file, so counting restarts from nothing. The constructor
 * first calls SdkUtils.moveFileToSdkPath for the metric file.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicApiMetricGenerator extends MetricGenerator {

    private static final List<String> TOPICS = Collections.singletonList("publicApiEvent");

    private Context context;

    PublicApiMetricGenerator(Context context) {
        this.context = context;
        SdkUtils.moveFileToSdkPath(context, "gallevo_public_api_metrics");
    }

    /**
     * Sent as a local broadcast whose action is the one topic in TOPICS. handleIntent does the
     * counting when it receives it.
     */
    public static void sendPublicApiEvent(Context context, String methodName) {
        Intent intent = new Intent("publicApiEvent").putExtra("methodName", methodName);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    @Override
    void deleteMetricFile() {
        File file = new File(SdkUtils.getSdkDir(context), "gallevo_public_api_metrics");
        if (!file.delete()) {
            Logger.warn("PublicApiMetricGenerator", "deleteMetricFile", "Unable to delete file: " + file.getName());
        }
    }

    @Override
    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if ("publicApiEvent".equals(intent.getAction())) {
            String methodName = intent.getStringExtra("methodName");
            // When readJsonFromFile returns null, counting starts from an empty object.
            JSONObject metricFile = SdkUtils.readJsonFromFile(context, "gallevo_public_api_metrics");
            if (metricFile == null) {
                metricFile = new JSONObject();
            }
            JSONObject methodMetric = new JSONObject();
            try {
                // Example: with {"start":{"total":2}} stored, a start event makes the total 3; an
                // unseen method gets {"total":1}.
                if (metricFile.has(methodName)) {
                    methodMetric = metricFile.getJSONObject(methodName);
                    methodMetric.put("total", methodMetric.getInt("total") + 1);
                } else {
                    methodMetric.put("total", 1);
                }
                metricFile.put(methodName, methodMetric);
                // The whole object is rewritten for every event, not appended.
                SdkUtils.writeSdkFile(context, "gallevo_public_api_metrics", metricFile.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                Logger.d("PublicApiMetricGenerator", "writeToFile", "Unable to add metric fields to the JSON Object: " + e.getMessage());
            } catch (IOException e) {
                Logger.d("PublicApiMetricGenerator", "writeToFile", "Unable to write metric to file: " + e.getMessage());
            }
        }
    }

    @Override
    JSONObject flushMetrics() {
        // May be null, as handled in handleIntent; the file is deleted after reading either way.
        JSONObject metrics = SdkUtils.readJsonFromFile(context, "gallevo_public_api_metrics");
        deleteMetricFile();
        return metrics;
    }

    @Override
    List<String> getSupportedActions() {
        return TOPICS;
    }

    @Override
    ResourceUsageType getMetricType() {
        return ResourceUsageType.PublicApiInstrumentation;
    }
}
