/*
 * Checks that a trip summary's upload size is its empty size plus each carried event and trail
 * point, and that an accident's size also counts its data text.
 */
package com.gallevo.sdk.data;

import static org.junit.Assert.assertEquals;

import com.gallevo.sdk.detection.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataPointTest {

  /**
   * Uploads are batched by the first point's upload size; a summary must count what it carries.
   */
  @Test
  public void summarySizeCountsItsEventsAndTrail() {
    // The data text, {"confidence":90}, is 17 characters long.
    Event accident = new Event.Builder(EventType.Accident, "collision", 1000L, true)
        .setData("{\"confidence\":90}")
        .build();
    TripTrail trail = new TripTrail();
    TripSummary summary = new TripSummary();
    summary.trip = new Trip();
    summary.events = new ArrayList<>();
    summary.tripTrail = new ArrayList<>();
    // The empty summary is measured first, so its fixed part can be added to the expected total.
    int empty = summary.uploadSizeBytes();

    summary.events.add(accident);
    summary.tripTrail.addAll(Collections.nCopies(100, trail));

    // The same trail object is added 100 times, and each copy counts in full.
    assertEquals(empty + accident.uploadSizeBytes() + 100 * trail.uploadSizeBytes(),
        summary.uploadSizeBytes());
    assertEquals(accident.uploadSizeBytes() + accident.data.length(),
        accident.uploadSizeBytesForAccident());
  }
}
