package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.PhysicalActivity;
import com.gallevo.sdk.utilities.Clock;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * An activity recognition result: the probable activities with their confidence (0 to 100),
 * generated at generatedAtTimestamp and received at timestamp. activity holds them as JSON, each
 * activity type's name mapped to its confidence, so the result can be stored as text.
 */
public class RecognizedActivity extends DataPoint {

  public String activity;
  public long generatedAtTimestamp;
  /**
   * Whether the result came from Huawei's activity recognition rather than Google's.
   */
  public boolean fromHms;

  public static RecognizedActivity fromActivityRecognitionResult(ActivityRecognitionResult result) {
    JSONObject activities = new JSONObject();
    try {
      for (DetectedActivity detected : result.getProbableActivities()) {
        // Google's activity types have the values of PhysicalActivity's.
        for (PhysicalActivity.ActivityType type : PhysicalActivity.ActivityType.values()) {
          if (type.getValue() == detected.getType()) {
            activities.put(type.name(), detected.getConfidence());
          }
        }
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    RecognizedActivity recognizedActivity = new RecognizedActivity();
    recognizedActivity.activity = activities.toString();
    recognizedActivity.generatedAtTimestamp = Clock.toWallClock(result.getElapsedRealtimeMillis());
    recognizedActivity.timestamp = Clock.now();
    return recognizedActivity;
  }

  /**
   * The activity with the highest confidence; UNKNOWN with confidence 0 if there is none.
   */
  public PhysicalActivity getMostProbableActivity() {
    PhysicalActivity mostProbable = new PhysicalActivity(PhysicalActivity.ActivityType.UNKNOWN, 0);
    JSONObject activities = activities();
    Iterator<String> names = activities.keys();
    while (names.hasNext()) {
      String name = names.next();
      int confidence = activities.optInt(name);
      if (confidence > mostProbable.getConfidence()) {
        mostProbable = new PhysicalActivity(PhysicalActivity.ActivityType.valueOf(name), confidence);
      }
    }
    return mostProbable;
  }

  public int getInVehicleConfidence() {
    return getConfidence(PhysicalActivity.ActivityType.VEHICLE);
  }

  public int getTiltingConfidence() {
    return getConfidence(PhysicalActivity.ActivityType.TILTING);
  }

  public boolean isFromHMS() {
    return fromHms;
  }

  private int getConfidence(PhysicalActivity.ActivityType type) {
    return activities().optInt(type.name(), 0);
  }

  private JSONObject activities() {
    if (activity == null) {
      return new JSONObject();
    }
    try {
      return new JSONObject(activity);
    } catch (JSONException e) {
      throw new IllegalStateException("Not an activity recognition result: " + activity, e);
    }
  }

  @Override
  public String toString() {
    return "RecognizedActivity{activity=" + activity + ", generatedAtTimestamp="
        + generatedAtTimestamp + ", timestamp=" + timestamp + ", fromHms=" + fromHms + '}';
  }
}
