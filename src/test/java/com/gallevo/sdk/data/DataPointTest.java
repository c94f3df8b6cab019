package com.gallevo.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Parcel;

import com.gallevo.sdk.detection.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataPointTest {

  private static Intent throughParcel(Intent intent) {
    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent received = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    received.setExtrasClassLoader(DataPoint.class.getClassLoader());
    return received;
  }

  /**
   * Sensor data points reach the trip recorder as intent extras; they must come back whole and
   * as their own class.
   */
  @Test
  public void dataPointsTravelInIntentsAsThemselves() {
    GPS gps = new GPS.Builder()
        .setTimestamp(1700000000000L)
        .setReceivedAtTimestamp(1700000000040L)
        .setLatitude(37.5)
        .setLongitude(-122.25)
        .setAltitude(12)
        .setCourse(270)
        .setHorizontalAccuracy(8)
        .setRawSpeed(13.4)
        .setEstimatedSpeed(13.1)
        .setSmoothedLatitude(37.50001)
        .setSmoothedLongitude(-122.25001)
        .build();
    HighFreqGps highFreqGps = new HighFreqGps.Builder(gps).build();
    Event event = new Event.Builder(EventType.HardBrake, "hard_brake_v2", 1700000001000L, true)
        .setTimestampEnd(1700000002000L)
        .setStartLocation(37.5, -122.25)
        .setEndLocation(37.6, -122.3)
        .setData("{\"magnitude_mps2\":-5.0}")
        .build();

    Intent received = throughParcel(new Intent("com.gallevo.sdk.GPS")
        .putExtra("gps", gps).putExtra("hf", highFreqGps).putExtra("event", event));

    GPS gpsRead = received.getParcelableExtra("gps");
    assertEquals(gps, gpsRead);
    GPS highFreqRead = received.getParcelableExtra("hf");
    assertSame(HighFreqGps.class, highFreqRead.getClass());
    assertEquals(highFreqGps, highFreqRead);
    Event eventRead = received.getParcelableExtra("event");
    assertEquals(EventType.HardBrake, eventRead.eventType);
    assertEquals("hard_brake_v2", eventRead.eventDetectorId);
    assertEquals(1700000002000L, eventRead.timestampEnd);
    assertEquals(-122.3, eventRead.longitudeEnd, 0);
    assertEquals(event.data, eventRead.data);
  }

  /**
   * The motion sampler keeps one builder and stamps each built sample afterwards, so each build
   * must be a sample of its own.
   */
  @Test
  public void eachBuildIsANewSample() {
    Motion.Builder builder = new Motion.Builder().setPitch(0.1);
    Motion first = builder.build();
    first.timestamp = 1000L;
    Motion second = builder.setPitch(0.2).build();
    second.timestamp = 2000L;

    assertNotSame(first, second);
    assertEquals(1000L, first.timestamp);
    assertEquals(0.1, first.pitch, 0);
    assertEquals(0.2, second.pitch, 0);
  }

  /**
   * Uploads are batched by the first point's upload size; a summary must count what it carries.
   */
  @Test
  public void summarySizeCountsItsEventsAndTrail() {
    Event accident = new Event.Builder(EventType.Accident, "collision", 1000L, true)
        .setData("{\"confidence\":90}")
        .build();
    TripTrail trail = new TripTrail();
    TripSummary summary = new TripSummary();
    summary.trip = new Trip();
    summary.events = new ArrayList<>();
    summary.tripTrail = new ArrayList<>();
    int empty = summary.uploadSizeBytes();

    summary.events.add(accident);
    summary.tripTrail.addAll(Collections.nCopies(100, trail));

    assertEquals(empty + accident.uploadSizeBytes() + 100 * trail.uploadSizeBytes(),
        summary.uploadSizeBytes());
    assertEquals(accident.uploadSizeBytes() + accident.data.length(),
        accident.uploadSizeBytesForAccident());
  }
}
