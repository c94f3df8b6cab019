// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

/**
 * Stand-in for the native detector library (no served package replaces it): one detector's id with
 * the events it found in a trip, as given to the scorer.
 */
public class CEventData {
  private String detectorId;
  private CEventList events = new CEventList();

  public void setDetectorId(String detectorId) {
    this.detectorId = detectorId;
  }

  public String getDetectorId() {
    return detectorId;
  }

  public void setEvents(CEventList events) {
    this.events = events;
  }

  public CEventList getEvents() {
    return events;
  }
}
