/*
 * Counts geofence breach broadcasts into a JSON file, with one read, increment and write per
 * broadcast. A flush hands over the totals and deletes the file, so the next count starts from
 * zero.
 */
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
 * The geofence metric: how many geofence breaches were seen, with and without a location, from
 * the "geofence_breach_event" local broadcasts. Kept as {withLocation, withoutLocation} in a file
 * in the SDK directory.
 */
public class SdkConstants extends MetricGenerator {
  private static final String FILE_NAME = "gallevo_geofence_metrics";
  private static final List<String> ACTIONS = Collections.singletonList("geofence_breach_event");

  private final Context context;

  SdkConstants(Context context) {
    this.context = context;
  }

  @Override
  void handleIntent(Intent intent) {
    if (!"geofence_breach_event".equals(intent.getAction())) {
      return;
    }
    // A missing extra reads as false, so such a breach counts as withoutLocation.
    String key = intent.getBooleanExtra("geofenceBreachWithLocation", false)
        ? "withLocation" : "withoutLocation";
    JSONObject metrics = SdkUtils.readJsonFromFile(context, FILE_NAME);
    try {
      if (metrics == null) {
        metrics = new JSONObject();
      }
      // optLong gives 0 for an absent key, so {"withLocation":2} plus a breach without a location
      // becomes {"withLocation":2,"withoutLocation":1}.
      metrics.put(key, metrics.optLong(key) + 1);
      SdkUtils.writeSdkFile(context, FILE_NAME, metrics.toString().getBytes());
    } catch (JSONException | IOException e) {
      Logger.debug("SdkConstants", "handleIntent", "Unable to store geofence metric: " + e.getMessage());
    }
  }

  @Override
  JSONObject flushMetrics() {
    // The file is read before it is deleted, and the delete runs whatever the read returned.
    JSONObject result = SdkUtils.readJsonFromFile(context, FILE_NAME);
    deleteMetricFile();
    return result;
  }

  @Override
  void deleteMetricFile() {
    File file = new File(SdkUtils.getSdkDir(context), FILE_NAME);
    // A missing file is no error; only a failed delete of an existing file is logged.
    if (file.exists() && !file.delete()) {
      Logger.warn("SdkConstants", "deleteMetricFile", "Unable to delete file: " + file.getName());
    }
  }

  @Override
  List<String> getSupportedActions() {
    return ACTIONS;
  }

  @Override
  ResourceUsageType getMetricType() {
    return ResourceUsageType.Geofence;
  }
}
