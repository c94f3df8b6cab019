/*
 * Keeps running wake-lock statistics (count, total and average duration) in memory and mirrors
 * them to the file gallevo_cpu_metrics after each change. The constructor restores earlier values
 * from that file. Each "wake_lock_event" intent updates the values and rewrites the file.
 * flushMetrics hands back the file contents and then resets the totals to zero.
 */
package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

public class CpuMetricGenerator extends MetricGenerator {
  /**
   * The only action this generator handles; handleIntent compares against the same string.
   */
  private static final List<String> ACTIONS = Collections.singletonList("wake_lock_event");

  private int numAcquisitions;
  private long averageDuration;
  private long totalDuration;
  private Context context;

  CpuMetricGenerator(Context context) {
    this.context = context;
    SdkUtils.moveFileToSdkPath(context, "gallevo_cpu_metrics");
    load();
  }

  private void load() {
    // A null result leaves all three counters at zero; if a key is absent, fields read before it
    // keep their loaded values.
    JSONObject cpuMetrics = SdkUtils.readJsonFromFile(context, "gallevo_cpu_metrics");
    if(cpuMetrics == null) {
      return;
    }
    try {
      numAcquisitions = cpuMetrics.getInt("numAcquisitions");
      averageDuration = cpuMetrics.getLong("averageDuration");
      totalDuration = cpuMetrics.getLong("totalDuration");
    } catch (JSONException e) {
      Logger.debug("CPUMetricGenerator", "loadGeneratorFields", "Couldn't retrieve CPU metrics from file " + e.getMessage());
    }
  }

  private void writeToFile() {
    JSONObject cpuMetrics = new JSONObject();
    try {
      cpuMetrics.put("numAcquisitions", numAcquisitions);
      cpuMetrics.put("averageDuration", averageDuration);
      cpuMetrics.put("totalDuration", totalDuration);
    } catch (JSONException e) {
      Logger.debug("CPUMetricGenerator", "writeToFile", "Unable to add CPU metric fields to file: " + e.getMessage());
      return;
    }

    try {
      SdkUtils.writeSdkFile(context, "gallevo_cpu_metrics",
          cpuMetrics.toString().getBytes());
    } catch (IOException exception) {
      Logger.debug("CPUMetricGenerator", "writeToFile", "Unable to write cpu metric to file: " + exception.getMessage());
    }
  }

  @Override
  void deleteMetricFile() {
    File cpuMetricFile = new File(SdkUtils.getSdkDir(context), "gallevo_cpu_metrics");
    if(!cpuMetricFile.delete()) {
      Logger.warn("CPUMetricGenerator", "deleteMetricFile", "Unable to delete file: " + cpuMetricFile.getName());
    }
  }

  @Override
  void handleIntent(Intent intent) {
    if(intent.getAction().equals("wake_lock_event")) {
      long wakeLockDuration = intent.getLongExtra("wake_lock_duration", 0);
      numAcquisitions += 1;
      totalDuration =  totalDuration + wakeLockDuration;
      // The count is bumped first, so the divisor is at least one, and integer division truncates:
      // e.g. total 900 over count 2, then an event of 250, gives 1150/3 = 383.
      averageDuration = totalDuration/numAcquisitions;

      writeToFile();
    }
  }

  @Override
  JSONObject flushMetrics() {
    // Read before the reset, so the result carries the totals accumulated since the last flush, or
    // null when the read yields nothing; the zeroed totals are then written back.
    JSONObject result = SdkUtils.readJsonFromFile(context, "gallevo_cpu_metrics");
    numAcquisitions = 0;
    averageDuration = 0;
    totalDuration = 0;
    writeToFile();
    return result;
  }

  @Override
  List<String> getSupportedActions() {
    return ACTIONS;
  }

  @Override
  ResourceUsageType getMetricType() {return ResourceUsageType.CPU;}
}
