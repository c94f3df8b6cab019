// Stand-in for the native detector library (no served package replaces it); see the class comment.
package com.gallevo.sdk.cdetectorlib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native detector library (no served package replaces it): an accident or
 * near-accident event read as a collision. Its confidence number (0 to 100, -1 when the detector
 * gave none) and its callback order are kept in the event's JSON data, under the keys the
 * library's collision detector writes; setting them and reading getData() re-encodes the event.
 */
public class CCollisionEvent {

  public enum CollisionType {
    UNKNOWN,
    FIRST,
    SECOND,
    THIRD
  }

  public enum Order {
    UNKNOWN,
    FIRST,
    SECOND,
    THIRD
  }

  static final String CONFIDENCE_KEY = "confidence_number";
  static final String COLLISION_TYPE_KEY = "collision_type";

  private final CEvent event;
  private final JSONObject data;

  public CCollisionEvent(CEvent event) {
    this.event = event;
    JSONObject parsed;
    try {
      parsed = event.getData() == null ? new JSONObject() : new JSONObject(event.getData());
    } catch (JSONException e) {
      parsed = new JSONObject();
    }
    this.data = parsed;
  }

  public short getConfidenceNumber() {
    return (short) data.optInt(CONFIDENCE_KEY, -1);
  }

  public void setConfidenceNumber(short confidenceNumber) {
    put(CONFIDENCE_KEY, confidenceNumber);
  }

  public CollisionType getCollisionType() {
    String name = data.optString(COLLISION_TYPE_KEY, CollisionType.UNKNOWN.name());
    for (CollisionType type : CollisionType.values()) {
      if (type.name().equals(name)) {
        return type;
      }
    }
    return CollisionType.UNKNOWN;
  }

  public void setCollisionType(CollisionType collisionType) {
    put(COLLISION_TYPE_KEY, collisionType.name());
  }

  /** The callback order of this collision: the same position as its collision type. */
  public Order getOrder() {
    return Order.values()[getCollisionType().ordinal()];
  }

  public CEvent getData() {
    return new CEvent(event.getEventType(), event.getDetectorId(), event.getTimestamp(),
        event.getTimestampEnd(), event.getLatitudeStart(), event.getLongitudeStart(),
        event.getLatitudeEnd(), event.getLongitudeEnd(), event.getSeverity(), data.toString());
  }

  private void put(String key, Object value) {
    try {
      data.put(key, value);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
