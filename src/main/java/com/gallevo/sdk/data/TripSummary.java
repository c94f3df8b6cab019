package com.gallevo.sdk.data;

import java.util.List;

/**
 * What is uploaded of a trip: the trip with its events, trail, scores, speed limits, detectors
 * and tags, trimmed to the upload's size (isTrimmed tells whether anything was left out).
 */
public class TripSummary extends DataPoint {

  private static final int MAX_NUM_EVENTS_TO_UPLOAD = 1000;
  private static final int MAX_NUM_TRIP_TRAILS_TO_UPLOAD = 4000;

  public int tripSummaryVersion;
  public Trip trip;
  public List<Event> events;
  public List<TripTrail> tripTrail;
  public TripInsight tripInsight;
  public byte[] speedLimitData;
  public List<DetectorInfo> prodDetectors;
  public List<DetectorInfo> nonProdDetectors;
  public List<TagInfo> tags;
  public boolean isTrimmed;

  public int getMaxNumEventsToUpload() {
    return MAX_NUM_EVENTS_TO_UPLOAD;
  }

  public int getMaxNumTripTrailsToUpload() {
    return MAX_NUM_TRIP_TRAILS_TO_UPLOAD;
  }

  /**
   * Whether records of the given class are uploaded as part of trip summaries.
   */
  public static boolean isPartOfTripSummary(Class<?> dataClass) {
    return dataClass == Trip.class
        || dataClass == Event.class
        || dataClass == TripTrail.class
        || dataClass == TripInsight.class
        || dataClass == SpeedLimitDataPoint.class
        || dataClass == DetectorInfo.class
        || dataClass == TagInfo.class;
  }
}
