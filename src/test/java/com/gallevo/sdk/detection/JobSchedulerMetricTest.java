/*
 * Checks that ClockConstants counts job events from intents under the work-type name taken from
 * each job's tag. Immediate and preferred runs are counted apart, and flushMetrics returns the
 * result as JSON.
 */
package com.gallevo.sdk.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobSchedulerMetricTest {
  /**
   * Builds a "job_event" intent with the tag, whether the job ran immediately, and its latency and
   * execution time.
   */
  private static Intent jobEvent(String tag, boolean immediate, long latency, long duration) {
    return new Intent("job_event")
        .putExtra("tag", tag)
        .putExtra("isImmediate", immediate)
        .putExtra("latency", latency)
        .putExtra("executionDuration", duration);
  }

  @Test
  public void jobsAreCountedUnderTheirWorkTypeNames() throws JSONException {
    ClockConstants metric = new ClockConstants(RuntimeEnvironment.getApplication());
    // The tag with "required" and the plain tag both land under "upload". One counts as immediate
    // with latency 100, the other as preferred.
    metric.handleIntent(jobEvent("gallevo_required_UPLOAD", true, 100, 40));
    metric.handleIntent(jobEvent("gallevo_UPLOAD", false, 300, 20));
    metric.handleIntent(jobEvent("gallevo_CLEANUP", false, 10, 5));

    JSONObject metrics = metric.flushMetrics();

    JSONObject upload = metrics.getJSONObject("upload");
    assertEquals(1, upload.getInt("numImmediate"));
    assertEquals(100, upload.getLong("averageLatencyImmediate"));
    assertEquals(1, upload.getInt("numPreferred"));
    // The execution time is averaged over both jobs: (40 + 20) / 2 = 30.
    assertEquals(30, upload.getLong("averageExecutionTime"));
    assertEquals(1, metrics.getJSONObject("cleanup").getInt("numPreferred"));
    // No key is built from the tag trimmed one character too far.
    assertFalse(metrics.has("pload"));
  }
}
