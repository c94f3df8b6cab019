package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * GPS usage per detection session: for each usage type (in a trip, after the trip end, in a false
 * detection) the number of sessions, their total duration and the GPS points they used, from the
 * "gps_usage_event" local broadcasts. Kept as {usageType: {count, totalDuration, numPoints}} in a
 * file in the SDK directory.
 */
public class SessionMetricGenerator extends MetricGenerator {
  private static final String FILE_NAME = "gallevo_gps_usage_metrics";
  private static final List<String> ACTIONS = Collections.singletonList("gps_usage_event");

  private final Context context;

  SessionMetricGenerator(Context context) {
    this.context = context;
  }

  @Override
  void handleIntent(Intent intent) {
    if (!"gps_usage_event".equals(intent.getAction())) {
      return;
    }
    GpsUsageEvent event = intent.getParcelableExtra("gps_usage_event");
    if (event == null) {
      return;
    }
    JSONObject metrics = SdkUtils.readJsonFromFile(context, FILE_NAME);
    try {
      if (metrics == null) {
        metrics = new JSONObject();
      }
      JSONObject usage = metrics.optJSONObject(event.getUsageType());
      if (usage == null) {
        usage = new JSONObject();
      }
      usage.put("count", usage.optLong("count") + 1);
      usage.put("totalDuration", usage.optLong("totalDuration") + event.getTimestamp());
      usage.put("numPoints", usage.optLong("numPoints") + event.getCount());
      metrics.put(event.getUsageType(), usage);
      SdkUtils.writeSdkFile(context, FILE_NAME, metrics.toString().getBytes());
    } catch (JSONException | IOException e) {
      Logger.debug("SessionMetricGenerator", "handleIntent", "Unable to store GPS usage metric: " + e.getMessage());
    }
  }

  @Override
  JSONObject flushMetrics() {
    JSONObject result = SdkUtils.readJsonFromFile(context, FILE_NAME);
    deleteMetricFile();
    return result;
  }

  @Override
  void deleteMetricFile() {
    File file = new File(SdkUtils.getSdkDir(context), FILE_NAME);
    if (file.exists() && !file.delete()) {
      Logger.warn("SessionMetricGenerator", "deleteMetricFile", "Unable to delete file: " + file.getName());
    }
  }

  @Override
  List<String> getSupportedActions() {
    return ACTIONS;
  }

  @Override
  ResourceUsageType getMetricType() {
    return ResourceUsageType.GpsUsage;
  }
}
