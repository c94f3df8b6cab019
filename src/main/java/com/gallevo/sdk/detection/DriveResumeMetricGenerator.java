/*
 * Keeps a per-name count and running mean of drive-resume events, and stores them as one JSON
 * object in a file in the SDK directory. The constructor moves that file into the SDK directory
 * and loads it into the in-memory map. handleIntent updates the map for each "drive_resumes_event"
 * intent and then rewrites the whole file. flushMetrics returns what the file holds and resets
 * both the map and the file to empty. Because the file is written after every change, it stays in
 * step with the map.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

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

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

public class DriveResumeMetricGenerator extends MetricGenerator{
    /**
     * File name inside the SDK directory, used by every read, write, move and delete in this
     * class.
     */
    private final static String driverResumesFileName = "gallevo_DriveResumesMetricFile";

    private Context context;
    /**
     * Maps an event name to its metrics; rebuilt by loadMetrics and replaced with an empty map by
     * flushMetrics.
     */
    private Map<String, DriveResumesMetrics> metrics;

    private static final List<String> supportedEvents = Collections.singletonList("drive_resumes_event");

    public DriveResumeMetricGenerator(Context context) {
        this.context = context;
        // The move must run before loadMetrics, which looks for the file only in the SDK
        // directory.
        SdkUtils.moveFileToSdkPath(context, driverResumesFileName);

        loadMetrics();
    }

    private void loadMetrics() {
        metrics = new HashMap<String, DriveResumesMetrics>();

        File f = new File(SdkUtils.getSdkDir(context), driverResumesFileName);
        // Saving the empty map creates the file, so a later flushMetrics finds an empty object
        // rather than no file.
        if (!f.exists()) {
            metrics = new HashMap<String, DriveResumesMetrics>();
            saveMetrics();
            return;
        }

        // If the read returns null, the map stays empty and the existing file is left as it is.
        JSONObject json = SdkUtils.readJsonFromFile(context, driverResumesFileName);
        if (json == null) {
            return;
        }

        try {
            JSONObject jsonObject;
            String key;
            // Each top-level key is an event name whose value is an object holding numResumes and
            // averageMissedDuration; a JSONException ends the loop, so entries already put stay in
            // the map and later ones are dropped.
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                key = keys.next();
                jsonObject = json.getJSONObject(key);
                metrics.put(key, new DriveResumesMetrics(jsonObject));
            }
        } catch (JSONException e) {
            Logger.logError("DriveResumeMetricGenerator", "loadGeneratorFields", "Error occurred extracting driver resumes metric field from JSON: " + e.getMessage());
        }
    }

    /**
     * Serializes the whole map, keyed by event name, and overwrites the file, so the file always
     * reflects the map at the moment of the call.
     */
    private void saveMetrics() {
        JSONObject json = new JSONObject();

        JSONObject metricsJSON;
        for (String key : metrics.keySet()) {
            metricsJSON = metrics.get(key).toJson();
            if (metricsJSON == null) {
                return;
            }

            try {
                json.put(key, metricsJSON);
            } catch (JSONException e) {
                Logger.logError("DriveResumeMetricGenerator", "writeToFile", "Couldn't store metrics for: " + key + ": " + e.getMessage());
            }
        }

        try {
            SdkUtils.writeSdkFile(context, driverResumesFileName, json.toString().getBytes());
        } catch (FileNotFoundException e) {
            Logger.logError("DriveResumeMetricGenerator", "writeToFile", "Error opening driver resumes metric file: " + e.getMessage());
        } catch (IOException e) {
            Logger.logError("DriveResumeMetricGenerator", "writeToFile", "Unable to close driver resumes metric output stream: " + e.getMessage());
        }
    }

    @Override
    void deleteMetricFile() {
        File out = new File(SdkUtils.getSdkDir(context), driverResumesFileName);
        // A false result, for example when the file is already gone, is only logged and nothing is
        // thrown.
        boolean deleted = out.delete();
        if (!deleted) {
            Logger.logWarning("DriveResumeMetricGenerator", "deleteMetricFile", "Unable to delete file: " + out.getName());
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent.getAction().equals("drive_resumes_event")) {
            final NamedTimestamp resumeEvent = intent.getParcelableExtra("drive_resumes_event");

            // The first event for a name creates an entry with a count of zero, so addResume
            // always receives a non-null entry.
            if (!metrics.containsKey(resumeEvent.getName())) {
                metrics.put(resumeEvent.getName(), new DriveResumesMetrics());
            }
            // addResume changes the entry in place, so the map does not need another put.
            DriveResumesMetrics.addResume(metrics.get(resumeEvent.getName()), resumeEvent);

            saveMetrics();
        }
    }

    @Override
    public JSONObject flushMetrics() {
        // Reads the file rather than the map, and must run before saveMetrics, which overwrites
        // the file with an empty object; the return is null whenever the read yields null.
        JSONObject drainedMetrics = SdkUtils.readJsonFromFile(context, driverResumesFileName);
        metrics = new HashMap<String, DriveResumesMetrics>();
        saveMetrics();
        return drainedMetrics;
    }

    @Override
    public List<String> getSupportedActions() {
        return supportedEvents;
    }

    @Override
    public ResourceUsageType getMetricType() {
        return ResourceUsageType.DriveResume;
    }

    private static class DriveResumesMetrics {
        private int numResumes = 0;
        long averageMissedDuration = 0;

        private DriveResumesMetrics() {};

        /**
         * A missing or mistyped field keeps its zero default; a field read before the failure
         * keeps the value it read.
         */
        public DriveResumesMetrics(JSONObject json) {
            try {
                numResumes = json.getInt("numResumes");
                averageMissedDuration = json.getLong("averageMissedDuration");
            } catch (JSONException e) {
                Logger.logWarning("Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }


        /**
         * Keeps a running mean of getTimestamp values using integer division; with an average of
         * 100 after 2 resumes and a new value of 160, the count becomes 3 and the average
         * (100*2+160)/3 = 120.
         */
        static void addResume(DriveResumesMetrics driveResume, NamedTimestamp resumeEvent) {
            driveResume.numResumes += 1;
            // update the avg
            driveResume.averageMissedDuration = (driveResume.averageMissedDuration
                    * (driveResume.numResumes - 1) + resumeEvent.getTimestamp())
                    / driveResume.numResumes;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("numResumes", numResumes);
                json.put("averageMissedDuration", averageMissedDuration);
            } catch (JSONException e) {
                Logger.logError("DriveResumeMetricGenerator$DriveResumesMetrics", "toJson", "Exception occurred when trying to convert DriveResumes metrics to JSON: " + e.getMessage());
                // A null result makes saveMetrics return before anything is written.
                json = null;
            }

            return json;
        }
    }
}
