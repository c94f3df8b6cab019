// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): one event as the
 * library holds it. Its detectors hand these to CTripProcessor.onEvent; the SDK gives them back to
 * the scorer (as com.gallevo.sdk.cpp.NativeEvent) and to CCollisionEvent. The event type is the
 * stored value of the SDK's EventType; data is the event's JSON.
 */
public class CEvent {
  private final int eventType;
  private final String detectorId;
  private final long timestamp;
  private final long timestampEnd;
  private final double latitudeStart;
  private final double longitudeStart;
  private final double latitudeEnd;
  private final double longitudeEnd;
  private final int severity;
  private final String data;

  public CEvent(int eventType, String detectorId, long timestamp, long timestampEnd,
      double latitudeStart, double longitudeStart, double latitudeEnd, double longitudeEnd,
      int severity, String data) {
    this.eventType = eventType;
    this.detectorId = detectorId;
    this.timestamp = timestamp;
    this.timestampEnd = timestampEnd;
    this.latitudeStart = latitudeStart;
    this.longitudeStart = longitudeStart;
    this.latitudeEnd = latitudeEnd;
    this.longitudeEnd = longitudeEnd;
    this.severity = severity;
    this.data = data;
  }

  public int getEventType() {
    return eventType;
  }

  public String getDetectorId() {
    return detectorId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public long getTimestampEnd() {
    return timestampEnd;
  }

  public double getLatitudeStart() {
    return latitudeStart;
  }

  public double getLongitudeStart() {
    return longitudeStart;
  }

  public double getLatitudeEnd() {
    return latitudeEnd;
  }

  public double getLongitudeEnd() {
    return longitudeEnd;
  }

  public int getSeverity() {
    return severity;
  }

  public String getData() {
    return data;
  }
}
