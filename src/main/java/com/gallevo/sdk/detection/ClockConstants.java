package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-tag job counts, average latencies and an execution-time sum. The whole object is
 * rewritten to the metric file after every recorded job, so the numbers survive a restart until
 * flushMetrics hands them out.
 */
public class ClockConstants extends MetricGenerator {
    public static final int INITIAL_COUNT = 0;
    private static final String TAG = "JobSchedulerMetricGenerator";
    private static final List<String> JOB_EVENT_ACTIONS = Collections.singletonList("job_event");

    private final Context context;
    private JSONObject metrics;

    ClockConstants(Context context) {
        this.context = context;

        // If any metrics metadata already exists, reload it from file.
        SdkUtils.moveFileToSdkPath(this.context, "gallevo_job_scheduler_metric_file");
        // Reads only after the move, so a file just relocated into the SDK directory is the one
        // loaded. If no JSON comes back, metrics start empty.
        metrics = SdkUtils.readJsonFromFile(context, "gallevo_job_scheduler_metric_file");
        if (metrics == null) {
            metrics = new JSONObject();
        }
    }

    /**
     * A write failure is only logged. The in-memory object stays the source of truth until the
     * next flush.
     */
    private static void flushMetrics(Context context, JSONObject metrics) {
        try {
            // writeSdkFile may throw IOException without declaring it.
            if (false) {
                throw (IOException) null;
            }
            SdkUtils.writeSdkFile(context, "gallevo_job_scheduler_metric_file", metrics.toString().getBytes());
        } catch (IOException e) {
            Logger.d(TAG, "flushMetricsToFile", "Failed to write job scheduler metrics");
        }
    }

    @Override
    void deleteMetricFile() {
        File file = new File(SdkUtils.getSdkDir(context), "gallevo_job_scheduler_metric_file");
        boolean deleted = file.delete();
        if (!deleted) {
            Logger.warn(TAG, "deleteMetricFile", "Unable to delete file: " + file.getName());
        }
    }

    @Override
    void handleIntent(Intent jobIntent) {
        if (!"job_event".equals(jobIntent.getAction())) {
            return;
        }

        String jobTag = jobIntent.getStringExtra("tag");
        String requirement = "Required";
        // The longer prefix must be tested first because it also starts with "gallevo_". The
        // substring offsets are the prefix lengths, 17 and 8. A tag with neither prefix keeps its
        // full name and counts as Required.
        if (jobTag.startsWith("gallevo_required_")) {
            jobTag = jobTag.substring(17);
        } else if (jobTag.startsWith("gallevo_")) {
            jobTag = jobTag.substring(8);
            requirement = "Preferred";
        }
        jobTag = jobTag.toLowerCase(Locale.US);
        // Immediate replaces the requirement only for upload jobs. Any other tag ignores the flag.
        if ("upload".equals(jobTag) && jobIntent.getBooleanExtra("isImmediate", false)) {
            requirement = "Immediate";
        }

        long latency = jobIntent.getLongExtra("latency", 0);
        long execDuration = jobIntent.getLongExtra("executionDuration", 0);

        try {
            JSONObject job = metrics.optJSONObject(jobTag);
            if (job == null) {
                // add new job in json
                job = new JSONObject();
                metrics.put(jobTag, job);
            }

            String keyNum = "num" + requirement;
            int numJobs = job.optInt(keyNum);
            job.put(keyNum, numJobs + 1);

            String keyLatency = "averageLatency" + requirement;
            // numJobs is read before the increment, so this rebuilds the old total. For example,
            // an average of 100 over 3 jobs plus a new latency of 200 gives (300 + 200) / 4 = 125.
            // Integer division truncates.
            long totalLatency = job.optLong(keyLatency) * numJobs;
            job.put(keyLatency, (totalLatency + latency) / (numJobs + 1));

            // Despite the key, this holds a running sum across all requirements. flushMetrics
            // divides it by the total count, so a sum of 300 over 3 jobs becomes 100.
            job.put("averageExecutionTime", execDuration + job.optLong("averageExecutionTime"));

            flushMetrics(context, metrics);
        } catch (JSONException e) {
            Logger.d(TAG, "recordJobComplete", "Unable to process metrics for job scheduler: "
                    + e.getMessage());
        }
    }

    @Override
    JSONObject flushMetrics() {
        // The caller receives this object. The field is replaced below, so later jobs never change
        // what was returned.
        JSONObject metrics = this.metrics;

        for (Iterator<String> iterator = metrics.keys(); iterator.hasNext();) {
            String jobType = iterator.next();
            try {
                JSONObject jobTypeData = metrics.getJSONObject(jobType);
                int numJobs = jobTypeData.optInt("numRequired", 0)
                        + jobTypeData.optInt("numPreferred", 0)
                        + jobTypeData.optInt("numImmediate", 0);

                long aet;
                // A tag with no counted jobs keeps its raw sum, which avoids dividing by zero.
                if (numJobs > 0 && jobTypeData.has("averageExecutionTime")) {
                    aet = jobTypeData.getLong("averageExecutionTime");
                    jobTypeData.put("averageExecutionTime", aet / numJobs);
                }
            } catch (JSONException e) {
                Logger.d(TAG, "calculateAverageExecutionTimeCounts",
                        "unable to extract json object for job type: " + e.getMessage());
            }
        }

        // The empty object is also written out, so a restart does not reload metrics that were
        // already taken.
        this.metrics = new JSONObject();
        flushMetrics(this.context, this.metrics);

        return metrics;
    }

    @Override
    List<String> getSupportedActions() {
        return JOB_EVENT_ACTIONS;
    }

    @Override
    ResourceUsageType getMetricType() {
        return ResourceUsageType.JobScheduler;
    }
}
