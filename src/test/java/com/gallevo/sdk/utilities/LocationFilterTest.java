/*
 * Tests LocationFilter and SpeedStats on fixes moving due north from 48° N, 11° E, set whole
 * seconds apart and a chosen number of metres apart, with no speed on the fixes.
 */
package com.gallevo.sdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallevo.sdk.data.GPS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {
  /** Degrees of latitude per metre, near enough for a few hundred metres. */
  private static final double DEGREES_PER_METRE = 1 / 111195.0;

  /**
   * No speed is set on the fix, so any speed must be estimated from position and time; e.g. 20 m
   * north gives 48.0 + 20 / 111195 degrees of latitude.
   */
  private static GPS fix(long timestamp, double metresNorth) {
    return new GPS.Builder()
        .setTimestamp(timestamp)
        .setLatitude(48.0 + metresNorth * DEGREES_PER_METRE)
        .setLongitude(11.0)
        .setHorizontalAccuracy(5)
        .build();
  }

  @Test
  public void speedOfASteadyDriveIsEstimatedFromTheSecondFixOn() {
    final List<EstimatedGps> estimates = new ArrayList<>();
    final List<Boolean> flags = new ArrayList<>();
    LocationFilter filter = new LocationFilter(new LocationFilter.SpeedEstimatorCallback() {
      @Override
      public void onSpeedEstimated(EstimatedGps estimatedGps, boolean hasSpeed) {
        estimates.add(estimatedGps);
        flags.add(hasSpeed);
      }
    });
    // 16 fixes from 0 s to 15 s, each 20 m further north, a steady 20 m/s.
    for (int second = 0; second <= 15; second++) {
      filter.process(fix(1000L * second, 20.0 * second));
    }
    // A fix that isn't later than the last one is dropped without an estimate.
    filter.process(fix(15000L, 400.0));

    // One estimate per fix; the repeated 15000 ms fix added none.
    assertEquals(16, estimates.size());
    // With only one fix there is nothing to estimate from, so the first estimate carries -1 and
    // hasSpeed false; from the second fix on, it is true.
    assertFalse(flags.get(0));
    assertEquals(-1, estimates.get(0).estimatedSpeed, 0);
    assertTrue(flags.get(1));
    assertEquals(20.0, estimates.get(15).estimatedSpeed, 0.5);
    assertEquals(15000L, estimates.get(15).timestamp);
    // The smoothed position trails the fixes but stays close to them.
    double lag = (estimates.get(15).latitude - estimates.get(15).smoothedLatitude)
        / DEGREES_PER_METRE;
    assertTrue("lag " + lag, lag > 0 && lag < 20);
  }

  @Test
  public void maxSpeedOfATripComesFromTheEstimates() {
    List<GPS> trip = new ArrayList<>();
    double position = 0;
    // 31 fixes, from 0 s to 30 s; the gaps after seconds 0 to 14 are 10 m and the later ones 25 m,
    // so the fastest stretch is 25 m/s.
    for (int second = 0; second <= 30; second++) {
      trip.add(fix(1000L * second, position));
      // 10 m/s for 15 s, then 25 m/s.
      position += second < 15 ? 10 : 25;
    }
    double max = new SpeedStats(trip).computeMaxSpeed();
    assertEquals(25.0, max, 1.0);

    List<GPS> single = new ArrayList<>();
    single.add(fix(0, 0));
    // A single fix gives no estimate, and the maximum is then -1.
    assertEquals(-1, new SpeedStats(single).computeMaxSpeed(), 0);
    assertTrue(new SpeedStats(single).getEstimates().isEmpty());
  }
}
