/*
 * Collects statistics on in-detection state transitions from broadcast intents and persists them
 * as one JSON file in the SDK directory. The shared metrics map holds one InDetectionStateMetric
 * per event category plus a "total" entry, and a "details" entry holding a list with one
 * DetailMetrics per event. The constructor moves the file into the SDK path and then loads it.
 * Each handled event updates the map and rewrites the whole file, and flushMetrics returns the
 * file's JSON and resets both map and file to empty. Because "details" holds a different value
 * type, load, save and update all branch on that key and cast by key.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

public class InDetectionStateMetricGenerator extends MetricGenerator {
    private Context context;
    /**
     * Values are InDetectionStateMetric under category keys and "total", but a List of
     * DetailMetrics under "details".
     */
    private Map<String, Object> metrics;

    private static final List<String> detectionActions = Collections.singletonList(
            "in_detection_event"
    );

    public InDetectionStateMetricGenerator(Context context) {
        this.context = context;
        // Relocation runs before loadMetrics so the load reads the file from the SDK directory.
        SdkUtils.moveFileToSdkPath(context, "gallevo_inDetectionStateMetricFile");
        loadMetrics();
    }

    private void loadMetrics() {
        metrics = new HashMap<>();
        File actualLocation = new File(SdkUtils.getSdkDir(context), "gallevo_inDetectionStateMetricFile");
        // A missing file is created holding an empty JSON object, so later reads and flushes find
        // it.
        if (!actualLocation.exists()) {
            metrics = new HashMap<>();
            saveMetrics();
            return;
        }

        JSONObject jsonObject = SdkUtils.readJsonFromFile(context, "gallevo_inDetectionStateMetricFile");
        // An unreadable file leaves the map empty and is not rewritten here.
        if (jsonObject == null) {
            return;
        }

        try {
            boolean extractedDetails = false;
            // A JSONException on any key stops parsing, so entries already put stay in the map and
            // the remaining keys and details are skipped.
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                if (!key.equals("details")) {
                    metrics.put(key, new InDetectionStateMetric(jsonObject.getJSONObject(key)));
                } else extractedDetails = true;
            }
            // Details are parsed after the loop, as a JSONArray rather than a metric object.
            if (extractedDetails) {
                JSONArray detailsJson = jsonObject.getJSONArray("details");
                List<DetailMetrics> detailedMetrics = new ArrayList<>();
                for (int counter = 0; counter < detailsJson.length(); ++counter) {
                    JSONObject details = detailsJson.getJSONObject(counter);
                    detailedMetrics.add(new DetailMetrics(details));
                }
                metrics.put("details", detailedMetrics);
            }
        } catch (JSONException e) {
            Logger.error("InDetectionStateMetricGenerator", "loadGeneratorFields", "Error occurred extracting inDetectionState metric field from JSON: " + e.getMessage());
        }
    }

    /**
     * Serializes the whole map into one JSON object and overwrites the file with it; it runs after
     * each handled event and on flush, so the file is replaced each time rather than appended to.
     */
    private void saveMetrics() {
        JSONObject fieldsToCache = new JSONObject();
        for (String state : metrics.keySet()) {
            if (state.equals("details")) {
                List<DetailMetrics> details = (List<DetailMetrics>) metrics.get("details");
                JSONArray detailsJson = new JSONArray();
                // Detail rows whose toJson returned null are dropped from the array rather than
                // written.
                for (DetailMetrics detailMetric: details) {
                    JSONObject detailJson = detailMetric.toJson();
                    if (detailJson != null) {
                        detailsJson.put(detailJson);
                    }
                }
                try {
                    fieldsToCache.put("details", detailsJson);
                } catch (JSONException e) {
                    Logger.error("InDetectionStateMetricGenerator", "writeToFile", "Couldn't store metrics for: details: " + e.getMessage());
                }
                continue;
            }
            InDetectionStateMetric metric = (InDetectionStateMetric) metrics.get(state);
            JSONObject jsonObject = metric.toJson();
            // A category that fails to serialize ends the save before the write, so the file keeps
            // its previous contents.
            if (jsonObject == null) return;
            try {
                fieldsToCache.put(state, jsonObject);
            } catch (JSONException e) {
                Logger.error("InDetectionStateMetricGenerator", "writeToFile", "Couldn't store metrics for: " + state + ": " + e.getMessage());
            }
        }

        // Write failures are only logged; the in-memory map still holds the update.
        try {
            SdkUtils.writeSdkFile(context, "gallevo_inDetectionStateMetricFile", fieldsToCache.toString().getBytes(StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            Logger.error("InDetectionStateMetricGenerator", "writeToFile", "Error opening inDetectionState metric file: " + e.getMessage());
        } catch (IOException e) {
            Logger.error("InDetectionStateMetricGenerator","writeToFile","Unable to close inDetectionState metric output stream: " + e.getMessage());
        }
    }

    @Override
    void deleteMetricFile() {
        File fileToBeDeleted = new File(SdkUtils.getSdkDir(context), "gallevo_inDetectionStateMetricFile");
        // delete returns false both when the file is absent and when removal fails, and either
        // case only logs a warning.
        if (!fileToBeDeleted.delete()) {
            Logger.warn("InDetectionStateMetricGenerator", "deleteMetricFile", "Unable to delete file: " + fileToBeDeleted.getName());
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // Each matching event updates its category's entry, then "total", then appends a detail
        // row, creating each container on first use, and finally persists the map.
        if (intent.getAction().equals("in_detection_event")) {
            DetectionEvent detectionEvent = intent.getParcelableExtra("in_detection_event");

            if (!metrics.containsKey(detectionEvent.getCategory())) {
                metrics.put(detectionEvent.getCategory(), new InDetectionStateMetric());
            }
            ((InDetectionStateMetric)metrics.get(detectionEvent.getCategory())).update(detectionEvent);

            if (!metrics.containsKey("total")) {
                metrics.put("total", new InDetectionStateMetric());
            }
            ((InDetectionStateMetric)metrics.get("total")).update(detectionEvent);

            if (!metrics.containsKey("details")) {
                metrics.put("details", new ArrayList<DetailMetrics>());
            }

            ((List<DetailMetrics>)metrics.get("details")).add(new DetailMetrics(detectionEvent.getDuration(), detectionEvent.getNextState().name(),
                    detectionEvent.getNextStateReason(), detectionEvent.getPreviousConfidence(), detectionEvent.getCurrentConfidence(),
                    detectionEvent.getStartTimestamp(), detectionEvent.getTripStartDetectorId()));

            // Saving after each event lets the constructor's load restore every event handled
            // before the last successful save.
            saveMetrics();
        }
    }

    @Override
    public JSONObject flushMetrics() {
        // The returned JSON comes from the file, not the map; the map and file are then reset to
        // empty, so the next flush returns only events handled afterwards.
        JSONObject jsonObject = SdkUtils.readJsonFromFile(context, "gallevo_inDetectionStateMetricFile");
        metrics = new HashMap<>();
        saveMetrics();
        return jsonObject;
    }

    @Override
    public List<String> getSupportedActions() {
        return detectionActions;
    }

    @Override
    public ResourceUsageType getMetricType() {
        return ResourceUsageType.InDetectionState;
    }

    /**
     * Counts and running integer averages of duration and GPS point count. They are split into
     * trip starts (next state IN_DRIVE) and false in-detections (any other next state except
     * TEARDOWN), plus a total over both.
     */
    private static class InDetectionStateMetric {
        int tripStartCount = 0;
        long tripStartAverageDuration = 0;
        int tripStartAverageNumGPSPoints = 0;

        int falseInDetectionCount = 0;
        long falseInDetectionAverageDuration = 0;
        int falseInDetectionAverageNumGPSPoints = 0;

        int totalCount = 0;
        long totalAverageDuration = 0;
        int totalAverageNumGPSPoints = 0;

        public InDetectionStateMetric() {}


        /**
         * Fields are read in a fixed order; a missing or mistyped key throws and stops reading,
         * leaving that field and all later ones at zero.
         */
        public InDetectionStateMetric(JSONObject jsonObject) {
            try {
                tripStartCount = jsonObject.getInt("tripStartCount");
                tripStartAverageDuration = jsonObject.getLong("tripStartAverageDuration");
                tripStartAverageNumGPSPoints = jsonObject.getInt("tripStartAverageNumGPSPoints");
                falseInDetectionCount = jsonObject.getInt("falseInDetectionCount");
                falseInDetectionAverageDuration = jsonObject.getLong("falseInDetectionAverageDuration");
                falseInDetectionAverageNumGPSPoints = jsonObject.getInt("falseInDetectionAverageNumGPSPoints");
                totalCount = jsonObject.getInt("totalCount");
                totalAverageDuration = jsonObject.getLong("totalAverageDuration");
                totalAverageNumGPSPoints = jsonObject.getInt("totalAverageNumGPSPoints");
            } catch (JSONException e) {
                Logger.log("Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }

        public void update(DetectionEvent detectionEvent) {
            // TEARDOWN transitions are skipped entirely and count toward neither bucket nor the
            // total.
            if (detectionEvent.getNextState() == DetectionState.TEARDOWN) return;

            if (detectionEvent.getNextState() == DetectionState.IN_DRIVE) {
                ++tripStartCount;
                // The running average is rebuilt from the previous average and count with integer
                // division, so fractions are truncated each step. For example, an average of 100
                // over one event plus a duration of 151 gives (100*1+151)/2 = 125.
                tripStartAverageDuration = ((tripStartAverageDuration * (tripStartCount - 1)) + detectionEvent.getDuration()) / tripStartCount;
                tripStartAverageNumGPSPoints = ((tripStartAverageNumGPSPoints * (tripStartCount - 1)) + detectionEvent.getNumGpsPoints()) / tripStartCount;
            } else {
                ++falseInDetectionCount;
                falseInDetectionAverageDuration = ((falseInDetectionAverageDuration * (falseInDetectionCount - 1)) + detectionEvent.getDuration()) / falseInDetectionCount;
                falseInDetectionAverageNumGPSPoints = ((falseInDetectionAverageNumGPSPoints * (falseInDetectionCount - 1)) + detectionEvent.getNumGpsPoints()) / falseInDetectionCount;
            }
            // Every non-TEARDOWN event is counted here, so for a metric built only through update,
            // totalCount equals tripStartCount plus falseInDetectionCount.
            ++totalCount;
            totalAverageDuration = ((totalAverageDuration * (totalCount - 1)) + detectionEvent.getDuration()) / totalCount;
            totalAverageNumGPSPoints = ((totalAverageNumGPSPoints * (totalCount - 1)) + detectionEvent.getNumGpsPoints()) / totalCount;
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("tripStartCount", tripStartCount);
                jsonObject.put("tripStartAverageDuration", tripStartAverageDuration);
                jsonObject.put("tripStartAverageNumGPSPoints", tripStartAverageNumGPSPoints);

                jsonObject.put("falseInDetectionCount", falseInDetectionCount);
                jsonObject.put("falseInDetectionAverageDuration", falseInDetectionAverageDuration);
                jsonObject.put("falseInDetectionAverageNumGPSPoints", falseInDetectionAverageNumGPSPoints);

                jsonObject.put("totalCount", totalCount);
                jsonObject.put("totalAverageDuration", totalAverageDuration);
                jsonObject.put("totalAverageNumGPSPoints", totalAverageNumGPSPoints);

                // terminatedCount is always written as zero and is not read back by the JSON
                // constructor.
                jsonObject.put("terminatedCount", 0);
                return jsonObject;
            } catch (JSONException e) {
                Logger.error("InDetectionStateMetricGenerator$InDetectionStateMetrics", "toJson", "Exception occurred when trying to convert inDetectionState metrics to JSON: " + e.getMessage());
            }
            // Null marks a serialization failure; saveMetrics stops without writing when it sees
            // one.
            return null;
        }
    }

    /**
     * One row per handled event: duration, next state name and reason, confidence before and
     * after, start timestamp and detector id.
     */
    private static class DetailMetrics {
        private long duration;
        private String nextState;
        private String nextStateReason;
        private int previousConfidence;
        private int currentConfidence;
        private long startTimestamp;
        private String tripStartDetectorId;

        public DetailMetrics(long duration, String nextState, String nextStateReason, int previousConfidence,
                               int currentConfidence, long eventTimestamp, String tripStartDetectorId) {
            this.duration = duration;
            this.nextState = nextState;
            this.nextStateReason = nextStateReason;
            this.previousConfidence = previousConfidence;
            this.currentConfidence = currentConfidence;
            this.startTimestamp = eventTimestamp;
            this.tripStartDetectorId = tripStartDetectorId;
        }

        public DetailMetrics(JSONObject jsonObject) {
            try {
                duration = jsonObject.getLong("duration");
                nextState = jsonObject.getString("nextState");
                nextStateReason = jsonObject.getString("nextStateReason");
                // The JSON keys for the two confidences differ from the field names; toJson writes
                // the same keys, so rows round-trip through the file.
                previousConfidence = jsonObject.getInt("previousActivityInDriveConfidence");
                currentConfidence = jsonObject.getInt("currentActivityInDriveConfidence");
                // Rows without startTimestamp load as -1 and rows without tripStartDetectorId load
                // as null. A missing required key above throws first and leaves the later fields
                // at their defaults.
                startTimestamp = jsonObject.optLong("startTimestamp", -1L);
                tripStartDetectorId = jsonObject.has("tripStartDetectorId") ? jsonObject.getString("tripStartDetectorId") : null;
            } catch (JSONException e) {
                Logger.log("Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("duration", duration);
                jsonObject.put("nextState", nextState);
                jsonObject.put("nextStateReason", nextStateReason);
                jsonObject.put("previousActivityInDriveConfidence", previousConfidence);
                jsonObject.put("currentActivityInDriveConfidence", currentConfidence);
                jsonObject.put("startTimestamp", startTimestamp);
                // org.json removes a key whose value is null, so a null detector id is omitted and
                // reloads as null through the has check.
                jsonObject.put("tripStartDetectorId", tripStartDetectorId);
                return jsonObject;
            } catch (JSONException e) {
                Logger.error("InDetectionStateMetricGenerator$DetailMetrics", "toJson", "Exception occurred when trying to convert inDetectionState metrics to JSON: " + e.getMessage());
            }
            return null;
        }
    }
}
