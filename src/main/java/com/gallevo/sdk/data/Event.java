package com.gallevo.sdk.data;

import com.gallevo.sdk.detection.EventType;

/**
 * An event a detector found in a drive, from timestamp to timestampEnd, with where it began and
 * ended. data holds the detector's details as JSON; severity is the detector's own scale.
 */
public class Event extends DataPoint {

  public EventType eventType;
  public String eventDetectorId;
  public boolean prod;
  public long timestampEnd;
  public double latitudeStart;
  public double longitudeStart;
  public double latitudeEnd;
  public double longitudeEnd;
  public int severity;
  public String data;

  public Event() {
  }

  /**
   * Upload size without data, which most detectors keep short.
   */
  @Override
  public int uploadSizeBytes() {
    return super.uploadSizeBytes() - (data != null ? data.length() : 0);
  }

  /**
   * Upload size with data, which for an accident holds the collision's details.
   */
  public int uploadSizeBytesForAccident() {
    return super.uploadSizeBytes();
  }

  @Override
  public String toString() {
    return "Event{eventType=" + eventType + ", eventDetectorId='" + eventDetectorId + '\''
        + ", timestamp=" + timestamp + ", timestampEnd=" + timestampEnd
        + ", severity=" + severity + ", prod=" + prod + '}';
  }

  public static class Builder {
    private final Event event = new Event();

    /**
     * An event of the given type from the given detector, starting at the given time; prod tells
     * whether the detector's events are reported (else they are only uploaded).
     */
    public Builder(EventType eventType, String eventDetectorId, long timestamp, boolean prod) {
      event.eventType = eventType;
      event.eventDetectorId = eventDetectorId;
      event.timestamp = timestamp;
      event.timestampEnd = timestamp;
      event.prod = prod;
    }

    public Builder setTimestampEnd(long timestampEnd) {
      event.timestampEnd = timestampEnd;
      return this;
    }

    public Builder setStartLocation(double latitude, double longitude) {
      event.latitudeStart = latitude;
      event.longitudeStart = longitude;
      return this;
    }

    public Builder setEndLocation(double latitude, double longitude) {
      event.latitudeEnd = latitude;
      event.longitudeEnd = longitude;
      return this;
    }

    public Builder setData(String data) {
      event.data = data;
      return this;
    }

    public Event build() {
      Event built = new Event();
      built.timestamp = event.timestamp;
      built.eventType = event.eventType;
      built.eventDetectorId = event.eventDetectorId;
      built.prod = event.prod;
      built.timestampEnd = event.timestampEnd;
      built.latitudeStart = event.latitudeStart;
      built.longitudeStart = event.longitudeStart;
      built.latitudeEnd = event.latitudeEnd;
      built.longitudeEnd = event.longitudeEnd;
      built.severity = event.severity;
      built.data = event.data;
      return built;
    }
  }
}
