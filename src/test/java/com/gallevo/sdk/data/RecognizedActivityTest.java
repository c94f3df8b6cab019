/*
 * Checks that a RecognizedActivity rebuilt from only the activity text of a recognition result
 * still yields each confidence and the most probable activity, and that an empty one reads as 0.
 */
package com.gallevo.sdk.data;

import static org.junit.Assert.assertEquals;

import com.gallevo.sdk.detection.PhysicalActivity;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecognizedActivityTest {

  /**
   * The preferences keep only the activity text of the last result; trip start and end read the
   * confidences back from it.
   */
  @Test
  public void confidencesSurviveTheStoredText() {
    // The highest confidence is TILTING at 100, above IN_VEHICLE at 70.
    ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(
        new DetectedActivity(DetectedActivity.STILL, 15),
        new DetectedActivity(DetectedActivity.IN_VEHICLE, 70),
        new DetectedActivity(DetectedActivity.TILTING, 100),
        new DetectedActivity(DetectedActivity.WALKING, 10)), 1700000000000L, 5000L);

    // Only the activity text is copied into a new object, so every value below is parsed from that
    // text.
    RecognizedActivity stored = new RecognizedActivity();
    stored.activity = RecognizedActivity.fromActivityRecognitionResult(result).activity;

    assertEquals(70, stored.getInVehicleConfidence());
    assertEquals(100, stored.getTiltingConfidence());
    PhysicalActivity mostProbable = stored.getMostProbableActivity();
    // Most probable goes by confidence, so TILTING wins over IN_VEHICLE.
    assertEquals(PhysicalActivity.ActivityType.TILTING, mostProbable.getType());
    assertEquals(100, mostProbable.getConfidence());
    // A RecognizedActivity with no text reads 0 for in-vehicle.
    assertEquals(0, new RecognizedActivity().getInVehicleConfidence());
  }
}
