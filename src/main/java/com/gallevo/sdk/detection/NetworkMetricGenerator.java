/*
 * Keeps running network-call statistics in a JSON tree that is saved to a file in the SDK
 * directory. Each handled "network_event" intent carries a TimeWindow whose tag names a branch of
 * the tree. The event is counted under that tag and again under "total", each split by wifi or
 * cellular, by success or failure, and into a combined total. The whole tree is rewritten to the
 * file after every event. flushMetrics returns the saved tree and starts again from an empty one.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class NetworkMetricGenerator extends MetricGenerator {
    /**
     * The file name is resolved inside SdkUtils.getSdkDir(context) for loading, saving and
     * deleting.
     */
    private static final String METRIC_FILE_NAME = "gallevo_network_metric_file";

    // JSON Fields
    private static final String COUNT = "numCalls";
    private static final String LATENCY = "averageLatency";
    private static final String BYTES_TRANSFERRED = "numBytes";
    private static final String WIFI = "wifi";
    private static final String CELLULAR = "data";

    /**
     * metrics holds the in-memory tree, with this layout: tag or "total", then "wifi", "data" or
     * "total", then "success", "failure" or "total", then the numCalls, averageLatency and
     * numBytes counters.
     */
    private Context context;
    private JSONObject metrics;

    NetworkMetricGenerator(Context context) {
        this.context = context;
        // Runs before loadMetrics, which looks for the file only in the SDK directory.
        SdkUtils.moveFileToSdkPath(context, METRIC_FILE_NAME);
        loadMetrics();
    }

    /**
     * Adds one sample to a counter set. The average is kept as a running mean in integer
     * arithmetic, taking getEndTime() as the sample. For example, count 2, average 100 and sample
     * 40 give count 3 and average (100*2+40)/3 = 80; any remainder is truncated. The byte total
     * grows by getStartTime().
     */
    private void accumulate(final TimeWindow timeWindow, final NetworkMetrics networkMetrics) {
        networkMetrics.count++;
        networkMetrics.averageLatency = (networkMetrics.averageLatency * (networkMetrics.count - 1)
                + timeWindow.getEndTime()) / networkMetrics.count;
        networkMetrics.numBytes += timeWindow.getStartTime();
    }

    /**
     * Makes sure the key's three branches exist, then updates four counter sets: the
     * success-or-failure set and the total set under wifi or "data", and the same pair under the
     * key's combined total. The key itself must already exist in metrics, because getJSONObject
     * throws if it is missing, and handleIntent creates it first.
     */
    private void recordMetric(final TimeWindow timeWindow, String key) throws JSONException {
        JSONObject keyObject = metrics.getJSONObject(key);
        if (!keyObject.has(WIFI)) {
            keyObject.put(WIFI, new JSONObject());
        }
        if (!keyObject.has(CELLULAR)) {
            keyObject.put(CELLULAR, new JSONObject());
        }
        if (!keyObject.has(NetworkMetrics.TOTAL)) {
            keyObject.put(NetworkMetrics.TOTAL, new JSONObject());
        }

        // First update records for wifi or cellular
        JSONObject wifiOrCellular = keyObject.getJSONObject(timeWindow.isActive() ? WIFI : CELLULAR);
        initMetricObjects(wifiOrCellular);

        NetworkMetrics[] networkMetrics = new NetworkMetrics[] {null, null};

        // update success/failure rates for wifi/cell
        networkMetrics[0] = new NetworkMetrics(wifiOrCellular.getJSONObject(
                timeWindow.isEnabled() ? NetworkMetrics.SUCCESS : NetworkMetrics.FAILURE));
        accumulate(timeWindow, networkMetrics[0]);
        wifiOrCellular.put(timeWindow.isEnabled() ? NetworkMetrics.SUCCESS : NetworkMetrics.FAILURE,
                networkMetrics[0].toJson());

        // update total rates for wifi/cell
        networkMetrics[0] = new NetworkMetrics(wifiOrCellular.getJSONObject(NetworkMetrics.TOTAL));
        accumulate(timeWindow, networkMetrics[0]);
        wifiOrCellular.put(NetworkMetrics.TOTAL, networkMetrics[0].toJson());


        // update wifi+cell total records
        JSONObject total = keyObject.getJSONObject(NetworkMetrics.TOTAL);
        initMetricObjects(total);

        // update success/failure rates for wifi+cell totals
        networkMetrics[1] = new NetworkMetrics(total.getJSONObject(
                timeWindow.isEnabled() ? NetworkMetrics.SUCCESS : NetworkMetrics.FAILURE));
        accumulate(timeWindow, networkMetrics[1]);
        total.put(timeWindow.isEnabled() ? NetworkMetrics.SUCCESS : NetworkMetrics.FAILURE,
                networkMetrics[1].toJson());

        // update total rates for wifi+cell totals
        networkMetrics[1] = new NetworkMetrics(total.getJSONObject(NetworkMetrics.TOTAL));
        accumulate(timeWindow, networkMetrics[1]);
        total.put(NetworkMetrics.TOTAL, networkMetrics[1].toJson());
    }

    /**
     * Adds a zeroed counter set for each of success, failure and total that is missing. Existing
     * sets are left unchanged, so counts survive repeated calls.
     */
    private void initMetricObjects(JSONObject object) throws JSONException {
        JSONObject metrics;
        if (!object.has(NetworkMetrics.SUCCESS)) {
            metrics = null;
            try {
                metrics = new JSONObject();
                metrics.put(COUNT, 0);
                metrics.put(LATENCY, 0L);
                metrics.put(BYTES_TRANSFERRED, 0);
            } catch (JSONException e) {
                Logger.d("NetworkMetricGenerator$NetworkMetrics", "toJson", "Error occurred when " +
                        "creating network metric JSON: " + e.getMessage());
                metrics = null;
            }
            object.put(NetworkMetrics.SUCCESS, metrics);
        }
        if (!object.has(NetworkMetrics.FAILURE)) {
            metrics = null;
            try {
                metrics = new JSONObject();
                metrics.put(COUNT, 0);
                metrics.put(LATENCY, 0L);
                metrics.put(BYTES_TRANSFERRED, 0);
            } catch (JSONException e) {
                Logger.d("NetworkMetricGenerator$NetworkMetrics", "toJson", "Error occurred when " +
                        "creating network metric JSON: " + e.getMessage());
                metrics = null;
            }
            object.put(NetworkMetrics.FAILURE, metrics);
        }
        if (!object.has(NetworkMetrics.TOTAL)) {
            metrics = null;
            try {
                metrics = new JSONObject();
                metrics.put(COUNT, 0);
                metrics.put(LATENCY, 0L);
                metrics.put(BYTES_TRANSFERRED, 0);
            } catch (JSONException e) {
                Logger.d("NetworkMetricGenerator$NetworkMetrics", "toJson", "Error occurred when " +
                        "creating network metric JSON: " + e.getMessage());
            }
            object.put(NetworkMetrics.TOTAL, metrics);
        }
    }

    /**
     * If no file exists yet, an empty tree is created and written at once so the file exists from
     * now on. Otherwise the tree is read from the file, and handleIntent still guards against it
     * being null.
     */
    private void loadMetrics() {
        File file = new File(SdkUtils.getSdkDir(context),
                METRIC_FILE_NAME);
        if (!file.exists()) {
            metrics = new JSONObject();
            saveMetricsToFile();
        } else {
            metrics = SdkUtils.readJsonFromFile(context, METRIC_FILE_NAME);
        }
    }

    /**
     * Failures are only logged. The in-memory tree keeps its updates even if they did not reach
     * the file.
     */
    private void saveMetricsToFile() {
        try {
            SdkUtils.writeSdkFile(context, METRIC_FILE_NAME, metrics.toString().getBytes());
        } catch (FileNotFoundException e) {
            Logger.d("NetworkMetricGenerator", "writeToFile", "Error opening network metric " +
                    "file: " + e.getMessage());
        } catch (IOException e) {
            Logger.d("NetworkMetricGenerator", "writeToFile", "Unable to close network metric output " +
                    "stream: " + e.getMessage());
        }
    }

    @Override
    void deleteMetricFile() {
        File file = new File(SdkUtils.getSdkDir(context),
                NetworkMetricGenerator.METRIC_FILE_NAME);
        // File.delete returns false both on failure and when the file does not exist, so the
        // warning also appears for a file that was never created.
        if (!file.delete())
            Logger.warn("NetworkMetricGenerator",
                    "deleteMetricFile",
                    "Unable to delete file: " + file.getName());
    }

    @Override
    public void handleIntent(Intent intent) {
        // Only this action is handled, matching SUPPORTED_ACTIONS. Any other intent is ignored.
        if (intent.getAction().equals("network_event"))  {
            TimeWindow timeWindow = intent.getParcelableExtra("network_event");
            try {
                if (metrics == null) {
                    Logger.d("NetworkMetricGenerator", "processIntent", "Network metrics Json " +
                            "is NULL. Initializing.");
                    metrics = new JSONObject();
                }
                // Both top-level keys must exist before recordMetric, which reads them with
                // getJSONObject.
                if (!metrics.has(timeWindow.getTag())) {
                    metrics.put(timeWindow.getTag(), new JSONObject());
                }
                if (!metrics.has(NetworkMetrics.TOTAL)) {
                    metrics.put(NetworkMetrics.TOTAL, new JSONObject());
                }
                // Each event is counted twice: once under its own tag and once under the aggregate
                // "total" key.
                recordMetric(timeWindow, timeWindow.getTag());
                recordMetric(timeWindow, NetworkMetrics.TOTAL);
                saveMetricsToFile();
            } catch (JSONException e) {
                Logger.d("NetworkMetricGenerator", "processIntent", "Unable to update network " +
                        "metrics Json object: " + e.getMessage());
            }
        }
    }

    @Override
    public JSONObject flushMetrics() {
        // The result is read from the file, not from memory. Every handled event saves the tree,
        // so the two match unless a save failed.
        JSONObject result = SdkUtils.readJsonFromFile(context, METRIC_FILE_NAME);
        // After the reset, the file is overwritten with an empty object, so the next flush returns
        // only events recorded after this one.
        metrics = new JSONObject();
        saveMetricsToFile();
        return result;
    }

    @Override
    public List<String> getSupportedActions() {
        return SUPPORTED_ACTIONS;
    }

    @Override
    public ResourceUsageType getMetricType() {
        return ResourceUsageType.NetworkUsage;
    }

    /**
     * A single action that handleIntent checks for by the same string.
     */
    private static final List<String> SUPPORTED_ACTIONS =
            Collections.singletonList("network_event");

    /**
     * Holds one counter set read from JSON. A value is changed here with accumulate and written
     * back as a new object with toJson. The key names it defines are also used for the branch keys
     * at the levels above.
     */
    private static class NetworkMetrics {
        private static final String SUCCESS = "success";
        private static final String FAILURE = "failure";
        private static final String TOTAL = "total";

        int count;
        long averageLatency;
        int numBytes;

        /**
         * Fields are read in order. If one is missing, the fields read before it keep their values
         * and the rest stay 0.
         */
        NetworkMetrics(final JSONObject object) {
            try {
                count = object.getInt(COUNT);
                averageLatency = object.getInt(LATENCY);
                numBytes = object.getInt(BYTES_TRANSFERRED);
            } catch (JSONException E) {
                Logger.error("Couldn't extract field from JSON object when creating metric: " +
                        E.getMessage());
            }
        }

        /**
         * Returns null if building the object fails. Callers then put that null in place of the
         * counter set.
         */
        JSONObject toJson() {
            JSONObject object = null;
            try {
                object = new JSONObject();
                object.put(COUNT, count);
                object.put(LATENCY, averageLatency);
                object.put(BYTES_TRANSFERRED, numBytes);
            } catch (JSONException e) {
                Logger.d("NetworkMetricGenerator$NetworkMetrics", "toJson", "Error occurred when " +
                        "creating network metric JSON: " + e.getMessage());
                object = null;
            }
            return object;
        }

    }
}
