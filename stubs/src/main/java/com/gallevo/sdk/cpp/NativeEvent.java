// Stand-in for the native detector library's binding (no served package replaces it); see the class comment.
package com.gallevo.sdk.cpp;

import com.gallevo.sdk.cdetectorlib.CEvent;
import com.gallevo.sdk.data.Event;

/**
 * Stand-in for the native detector library's binding (no served package replaces it): an SDK
 * event handed to the library (the scorer, CCollisionEvent) in its own form.
 */
public class NativeEvent extends CEvent {

  public NativeEvent(Event event) {
    super(event.eventType.value, event.eventDetectorId, event.timestamp, event.timestampEnd,
        event.latitudeStart, event.longitudeStart, event.latitudeEnd, event.longitudeEnd,
        event.severity, event.data);
  }
}
