package com.gallevo.sdk.detection;

import android.content.Intent;

import org.json.JSONObject;

import java.util.List;

/**
 * One kind of SDK metric. EventReceiver passes it the local broadcasts of its actions, and about
 * once a day takes what it gathered as an "SdkMetric" debug item of its type.
 */
public abstract class MetricGenerator {

    /**
     * The local broadcast actions this generator counts.
     */
    abstract List<String> getSupportedActions();

    abstract void handleIntent(Intent intent);

    /**
     * The metric gathered since the last call, or null; the generator starts over.
     */
    abstract JSONObject flushMetrics();

    abstract ResourceUsageType getMetricType();

    /**
     * Removes the file in which the generator keeps its metric between processes, if it has one.
     */
    void deleteMetricFile() {
    }
}
