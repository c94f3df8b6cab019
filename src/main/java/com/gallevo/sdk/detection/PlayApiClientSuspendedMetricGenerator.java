package com.gallevo.sdk.detection;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Each suspension event is accumulated under "details" in the metric file:
 * {
 *   details: {
 *     cause: ...,
 *     suspensionTimestamp: ...,
 *     clientType: ...
 *   }
 * }
 * "details" turns into an array once more than one entry is accumulated. After a flush it is an
 * array from the first entry.
 */
public class PlayApiClientSuspendedMetricGenerator extends MetricGenerator {

  private static final String KEY_CAUSE = "cause";
  private static final String KEY_CLIENT_TYPE = "clientType";
  private static final String KEY_SUSPENSION_TIMESTAMP = "suspensionTimestamp";

  private Context context;
  public static final int priority = 0;

  private static final List<String> supportedActions =
          Collections.singletonList("playApiClientSuspensionEvent");

  PlayApiClientSuspendedMetricGenerator(Context context) {
    this.context = context;
    SdkUtils
        .moveFileToSdkPath(context, "gallevo_play_api_client_suspended_metrics");
  }

  @Override
  List<String> getSupportedActions() {
    return supportedActions;
  }

  @Override
  void handleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    if (intent.getAction().equals("playApiClientSuspensionEvent")) {
      // A missing extra is stored as -1 for cause and timestamp.
      int cause = intent.getIntExtra(KEY_CAUSE, -1);
      long suspensionTimestamp = intent.getLongExtra(KEY_SUSPENSION_TIMESTAMP, -1);
      // If the extra is missing this is null, and JSONObject.put with a null value removes the
      // key, so the entry has no clientType.
      String clientType = intent.getStringExtra(KEY_CLIENT_TYPE);

      // If no file can be read, accumulation starts from an empty object.
      JSONObject jsonObject =
          SdkUtils.readJsonFromFile(context, "gallevo_play_api_client_suspended_metrics");
      if (jsonObject == null) {
        jsonObject = new JSONObject();
      }

      JSONObject jsonDetails = new JSONObject();
      final String TAG = "writeToFile";
      try {
        jsonDetails.put(KEY_CAUSE, cause);
        jsonDetails.put(KEY_SUSPENSION_TIMESTAMP, suspensionTimestamp);
        jsonDetails.put(KEY_CLIENT_TYPE, clientType);
        jsonObject.accumulate("details", jsonDetails);

        // getBytes uses the platform default charset.
        byte bytes[] = jsonObject.toString().getBytes();
        SdkUtils
          .writeSdkFile(context, "gallevo_play_api_client_suspended_metrics",
              bytes);
      }
      catch (JSONException e) {
        // Failures are only logged, and the event is lost.
        Logger.d("PlayApiClientSuspendedMetricGenerator", TAG,
            "Unable to add metric fields to the object: " + e.getMessage());
      }
      catch (IOException e) {
        Logger.d("PlayApiClientSuspendedMetricGenerator", TAG,
            "Unable to write metric to file: " + e.getMessage());
      }
    }
  }

  /**
   * Returns what was stored, or null if nothing could be read, and resets the file to an empty
   * details array. The next accumulate then appends to that array, so [entry] is taken next time.
   * If the reset fails, the file is deleted so the same entries are not returned again.
   */
  @Override
  JSONObject flushMetrics() {
    JSONObject jsonObject =
        SdkUtils
            .readJsonFromFile(context, "gallevo_play_api_client_suspended_metrics");

    JSONObject emptyLogMetrics = new JSONObject();
    try {
      emptyLogMetrics.put("details", new JSONArray());
      byte bytes[] = emptyLogMetrics.toString().getBytes();
      SdkUtils.writeSdkFile(context,
          "gallevo_play_api_client_suspended_metrics", bytes);
    }
    catch (JSONException | IOException e) {
      Logger.d("PlayApiClientSuspendedMetricGenerator", "flushMetrics",
          "Unable to reset metric file: " + e.getMessage());
      deleteMetricFile();
    }
    return jsonObject;
  }

  @Override
  ResourceUsageType getMetricType() {
    return ResourceUsageType.PlayApiClient;
  }

  @Override
  void deleteMetricFile() {
    File file =
        new File(SdkUtils.getSdkDir(context), "gallevo_play_api_client_suspended_metrics");
    // A failed delete is only logged.
    if (!file.delete()) {
      Logger.warn("PlayApiClientSuspendedMetricGenerator", "deleteMetricFile",
          "Unable to delete file: " + file.getName());
    }
  }
}
