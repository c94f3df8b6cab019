/*
 * Measures how much storage the current driver's data uses and reports it as a JSON object. Only
 * flushMetrics does any work: onStart and handleIntent do nothing, and the list of supported
 * actions is empty. flushMetrics adds the size of the database directory to the size of one log
 * directory for each LogLevel, and gives per-level log sizes alongside the totals. Any directory
 * whose size lookup throws IllegalArgumentException counts as 0 bytes.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.gallevo.sdk.utilities.LogFileManager;
import com.gallevo.sdk.utilities.LogLevel;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

public class DiskUsageMetricGenerator extends MetricGenerator {

  private Context context;

  DiskUsageMetricGenerator(Context context) {
    this.context = context;
  }

  public void onStart() {
    // no op
  }

  @Override
  public void handleIntent(Intent intent) {
    // no op
  }

  @Override
  JSONObject flushMetrics() {
    GallevoPreferences preferences = GallevoPreferences.getInstance(context);
    // The stored driver id decides which user's database and log directories are measured.
    String userIdentifier = preferences.getDriverId();

    File databaseDirectory = DataStore.getDatabaseDirectory(context, userIdentifier);
    long dbSizeInBytes = 0;

    try {
      // If the size lookup throws IllegalArgumentException, dbSizeInBytes stays 0 and the metric
      // is still produced.
      dbSizeInBytes = SdkUtils.getDirectorySize(databaseDirectory);
    } catch (IllegalArgumentException ignored) {
    }

    JSONObject logFileSizeMapping = new JSONObject();
    long totalLogFileSize = 0L;

    // Collect the size of the log files of each log level
    for (LogLevel currentLogLevel : LogLevel.values()) {
      File logDirectory = LogFileManager.getLogDir(context, userIdentifier, currentLogLevel);
      long logFileSize = 0;
      try {
        logFileSize = SdkUtils.getDirectorySize(logDirectory);
      } catch (IllegalArgumentException ignored) {
      }

      try {
        // Keyed by the enum constant name. The size is still added to the total below even when
        // this put fails.
        logFileSizeMapping.put(currentLogLevel.name(), logFileSize);
      } catch (JSONException ex) {
        Logger.d("DiskUsageMetricGenerator", "finalizeMetric", "JsonException: " + ex.getMessage());
      }

      totalLogFileSize += logFileSize;
    }

    // For example, a 2000-byte database with log levels of 300 and 700 bytes gives 3000.
    long totalFileSize = dbSizeInBytes + totalLogFileSize;

    try {
      JSONObject result = new JSONObject();

      result.put("totalSizeBytes", totalFileSize);
      result.put("dbSizeBytes", dbSizeInBytes);
      result.put("logSizeBytes", logFileSizeMapping);

      return result;
    } catch (JSONException ex) {
      Logger.d(
          "DiskUsageMetricGenerator", "finalizeMetric", "Error occurred while obtaining" +
          " the size of the DB on Phone: %s", ex.getMessage()
      );
    }

    // Returned only when building the result object throws; callers must handle null.
    return null;
  }

  @Override
  List<String> getSupportedActions() {
    return Collections.emptyList();
  }

  @Override
  ResourceUsageType getMetricType() {
    return ResourceUsageType.StorageUsage;
  }

}
