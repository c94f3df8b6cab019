/*
 * Keeps an in-memory two-level map, keyed first by target state and then by source state, whose
 * leaves are counters. The map is mirrored as JSON of the shape {target: {source: {"count": n}}}
 * in the SDK directory. The constructor moves any existing file into the SDK path and then loads
 * it. handleIntent changes one counter per matching intent and saves immediately, and flushMetrics
 * hands out the saved file and then resets both the map and the file.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts trip state machine transitions per target state and source state. The whole table is
 * rewritten to gallevo_TSMTransitionMetricFile after every event.
 */
public class TsmTransitionMetricGenerator extends MetricGenerator {

    /**
     * The only action handleIntent reacts to; intents with other actions are ignored.
     */
    private static final List<String> supportedActions
        = Collections.singletonList("trip_state_machine_transition_event");

    /**
     * One counter. When the JSON form lacks a readable "count", the error is logged and the count
     * stays 0.
     */
    private static class TransitionMetrics {
        private int count = 0;

        private TransitionMetrics() {}

        private TransitionMetrics(JSONObject json) {
            try {
                count = json.getInt("count");
            } catch (JSONException e) {
                Logger.error("Couldn't extract field from JSON object when creating metric: "
                    + e.getMessage());
            }
        }

        static void increment(TransitionMetrics metrics) {
            metrics.count++;
        }

        /**
         * Returns null when the put fails; saveMetrics treats that null as a reason to stop
         * without writing.
         */
        static JSONObject toJson(TransitionMetrics metrics) {
            JSONObject json = new JSONObject();
            try {
                json.put("count", metrics.count);
            } catch (JSONException e) {
                Logger.log(
                    "TSMTransitionMetricGenerator$TSMTransitionMetrics",
                    "toJson",
                    "Exception occurred when trying to convert gpsUsage metrics to JSON: "
                        + e.getMessage());
                json = null;
            }
            return json;
        }
    }

    /**
     * Outer key is StatePair.getSecondState(), the state entered; inner key is getFirstState(),
     * the state left.
     */
    private Map<String, Map<String, TransitionMetrics>> metricsByEvent;
    private Context context;

    public TsmTransitionMetricGenerator(Context context) {
        this.context = context;
        SdkUtils.moveFileToSdkPath(context, "gallevo_TSMTransitionMetricFile");
        loadMetrics();
    }

    /**
     * With no file, an empty map is saved, so the file then holds "{}". If the file reads as null,
     * the map stays empty and the file is left as it is. On a JSONException, events read before
     * the failure stay in the map, while the event being read is dropped, because its map is added
     * only after its inner loop completes.
     */
    private void loadMetrics() {
        metricsByEvent = new HashMap<>();
        File metricFile = new File(SdkUtils.getSdkDir(context), "gallevo_TSMTransitionMetricFile");
        if (!metricFile.exists()) {
            metricsByEvent = new HashMap<>();
            saveMetrics();
            return;
        }

        JSONObject json = SdkUtils.readJsonFromFile(context, "gallevo_TSMTransitionMetricFile");
        if (json == null) {
            return;
        }

        try {
            Iterator<String> eventIt = json.keys();
            while (eventIt.hasNext()) {
                String eventName = eventIt.next();
                Map<String, TransitionMetrics> transitionMap = new HashMap<>();
                JSONObject eventJson = json.getJSONObject(eventName);
                Iterator<String> stateIt = eventJson.keys();
                while (stateIt.hasNext()) {
                    String stateName = stateIt.next();
                    transitionMap.put(
                        stateName,
                        new TransitionMetrics(eventJson.getJSONObject(stateName)));
                }
                metricsByEvent.put(eventName, transitionMap);
            }
        } catch (JSONException e) {
            Logger.log(
                "TSMTransitionMetricGenerator",
                "loadGeneratorFields",
                "Error occurred extracting gps usage metric field from JSON: "
                    + e.getMessage());
        }
    }

    /**
     * Builds the whole table from the map each time. A single null from toJson returns at once
     * with nothing written, so the previous file stays. A failed put only skips that one entry.
     */
    private void saveMetrics() {
        JSONObject json = new JSONObject();
        for (String eventName : metricsByEvent.keySet()) {
            Map<String, TransitionMetrics> eventMetrics = metricsByEvent.get(eventName);
            JSONObject eventMetricsJson = new JSONObject();
            for (String stateName : eventMetrics.keySet()) {
                JSONObject stateMetricsJson = TransitionMetrics.toJson(eventMetrics.get(stateName));
                if (stateMetricsJson == null) {
                    return;
                }
                try {
                    eventMetricsJson.put(
                        stateName,
                        stateMetricsJson);
                } catch (JSONException e) {
                    Logger.log(
                        "TSMTransitionMetricGenerator",
                        "writeToFile",
                        "Couldn't store metrics for: " + stateName + ": " + e.getMessage());
                }
            }
            try {
                json.put(eventName, eventMetricsJson);
            } catch (JSONException e) {
                Logger.log(
                    "TSMTransitionMetricGenerator",
                    "writeToFile",
                    "Couldn't store metrics for: " + eventName + ": " + e.getMessage());
            }
        }

        try {
            // getBytes() without arguments uses the platform default charset.
            SdkUtils.writeSdkFile(
                context,
                "gallevo_TSMTransitionMetricFile",
                json.toString().getBytes());
        } catch (FileNotFoundException e) {
            Logger.log(
                "TSMTransitionMetricGenerator",
                "writeToFile",
                "Error opening state change metric file: " + e.getMessage());
        } catch (IOException e) {
            Logger.log(
                "TSMTransitionMetricGenerator",
                "writeToFile",
                "Unable to close state change metric output stream: " + e.getMessage());
        }
    }

    @Override
    void deleteMetricFile() {
        File metricFile = new File(SdkUtils.getSdkDir(context), "gallevo_TSMTransitionMetricFile");
        if (!metricFile.delete()) {
            Logger.warn("TSMTransitionMetricGenerator",
                "deleteMetricFile",
                "Unable to delete file: " + metricFile.getName());
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals("trip_state_machine_transition_event")) {
            // The intent must carry a StatePair parcelable under the same key as the action name.
            StatePair transition = intent.getParcelableExtra("trip_state_machine_transition_event");
            if (!metricsByEvent.containsKey(transition.getSecondState())) {
                Map<String, TransitionMetrics> newTransitions = new HashMap<>();
                newTransitions.put(transition.getFirstState(), new TransitionMetrics());
                metricsByEvent.put(transition.getSecondState(), newTransitions);
            } else {
                Map<String, TransitionMetrics> oldTransitions = metricsByEvent
                    .get(transition.getSecondState());
                if (!oldTransitions.containsKey(transition.getFirstState())) {
                    oldTransitions.put(transition.getFirstState(), new TransitionMetrics());
                }
            }
            // Both lookups are non-null here, because the branches above guarantee the target
            // entry and its source entry exist.
            TransitionMetrics.increment(
                metricsByEvent.get(transition.getSecondState())
                    .get(transition.getFirstState()));
            saveMetrics();
        }
    }

    /**
     * Returns the stored transition counts read from the metric file and resets them.
     *
     * @return The {@link JSONObject} for this metric.
     */
    @Override
    public JSONObject flushMetrics() {
        // The result comes from the file rather than the map, so it reflects the last successful
        // save.
        JSONObject metricsJson
            = SdkUtils.readJsonFromFile(context, "gallevo_TSMTransitionMetricFile");
        // Clearing and then saving leaves "{}" in the file, so the next flush starts counting from
        // zero.
        metricsByEvent = new HashMap<>();
        saveMetrics();
        return metricsJson;
    }

    @Override
    public List<String> getSupportedActions() {
        return supportedActions;
    }

    @Override
    public ResourceUsageType getMetricType() {
        return ResourceUsageType.TripStateMachineTransition;
    }
}
