package com.gallevo.sdk.utilities;

import static org.junit.Assert.assertEquals;

import com.gallevo.sdk.data.GPS;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TimedPointBufferTest {
  private static GPS at(long timestamp) {
    GPS gps = new GPS();
    gps.timestamp = timestamp;
    return gps;
  }

  private static List<Long> times(List<GPS> points) {
    List<Long> times = new ArrayList<>();
    for (GPS point : points) {
      times.add(point.timestamp);
    }
    return times;
  }

  @Test
  public void keepsPointsInTimeOrderWithinTheWindowOfTheNewest() {
    TimedPointBuffer<GPS> buffer = new TimedPointBuffer<>(10, GPS.class);
    buffer.addPoint(at(1000));
    buffer.addPoint(at(3000));
    buffer.addPoint(at(2000));
    assertEquals(List.of(1000L, 2000L, 3000L), times(buffer.snapshot()));
    assertEquals(List.of(3000L, 2000L, 1000L), times(buffer.reversedSnapshot()));

    // The newest at 12000 keeps 2000 (exactly 10 s older) and drops 1000.
    buffer.addPoint(at(12000));
    assertEquals(List.of(2000L, 3000L, 12000L), times(buffer.snapshot()));
    assertEquals(List.of(3000L), times(buffer.filterPoints(2000, 12000, false, false)));
    assertEquals(List.of(2000L, 3000L), times(buffer.getPointsInRange(0, 3000)));
  }
}
